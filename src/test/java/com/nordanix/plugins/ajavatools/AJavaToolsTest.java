/*
 * Robolectric tests of the Java tools plug-in. They cover toasts and the progress spinner, alert
 * and prompt dialogs, cast dialogs with volume, quality tiers by GPU, the permission flow, and OBB
 * and config paths. Every callback appends to one list, so a test checks both what was called and
 * in what order. Helpers idle the main looper around each dialog step, so posted work has run
 * before a dialog is read or a callback checked.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.nordanix.plugins.ajavatools.permissions.Permissions;
import com.nordanix.plugins.ajavatools.permissions.PermissionsActivity;
import com.nordanix.plugins.ajavatools.util.InternalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AJavaToolsTest
{
	private Activity activity;
	private AJTUI ui;
	/**
	 * Callbacks write here in order; the exit action writes "exit".
	 */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp()
	{
		// setup() drives the activity to resumed and visible, so dialogs and views can attach to
		// it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The exit action is the second argument, and its calls show up in heard.
		ui = new AJTUI(() -> activity, () -> heard.add("exit"), 200, 100);
	}

	/**
	 * Idles before looking, so a dialog the tools posted to the main looper has already been
	 * shown.
	 */
	private static AlertDialog latestDialog()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which)
	{
		// Idling after the click lets callbacks posted by the click run before the test checks
		// heard.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts spinners as direct children of the content view whose first child is a ProgressBar.
	 */
	private int progressBars()
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		int count = 0;
		for (int i = 0; i < content.getChildCount(); i++)
		{
			View child = content.getChildAt(i);
			if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof ProgressBar)
				count++;
		}
		return count;
	}

	@Test
	public void toastAndProgressSpinner()
	{
		ui.showToast("Home run!");
		assertEquals("Home run!", ShadowToast.getTextOfLatestToast());

		// Starting twice still gives one spinner, and a single stop removes it.
		ui.startIndeterminateProgress(Gravity.CENTER);
		ui.startIndeterminateProgress(Gravity.CENTER);
		assertEquals(1, progressBars());
		ui.stopIndeterminateProgress();
		assertEquals(0, progressBars());
	}

	@Test
	public void alertReportsClicksAndCancelWithTheirIds()
	{
		ui.showAlert(id -> heard.add("clicked " + id), "Title", "Message", "Yes", "", "Later");
		AlertDialog dialog = latestDialog();
		// An empty button text hides that button. The second alert passes null for its third
		// button.
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// The neutral click is reported with DialogInterface's neutral id.
		click(dialog, DialogInterface.BUTTON_NEUTRAL);

		ui.showAlert(id -> heard.add("cancelled " + id), "Title", "Message", "Yes", "No", null);
		// A cancel is reported with the negative button's id, as the expected list shows.
		latestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("clicked " + DialogInterface.BUTTON_NEUTRAL, "cancelled " + DialogInterface.BUTTON_NEGATIVE), heard);
	}

	@Test
	public void exitAndNotificationPromptsUseTheAppStrings()
	{
		ui.showExitPrompt(id -> heard.add("stay " + id));
		AlertDialog exit = latestDialog();
		assertEquals("Do you want to leave the game?", shadowOf(exit).getMessage().toString());
		// The exit prompt's positive button runs the exit action, not the given callback, so heard
		// gets only "exit".
		click(exit, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.singletonList("exit"), heard);

		ui.showNotificationPrompt(id -> heard.add("notify " + id));
		AlertDialog prompt = latestDialog();
		assertEquals("Notifications", shadowOf(prompt).getTitle().toString());
		assertEquals("No", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The negative button is reported to the prompt's callback with its id.
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("exit", "notify " + DialogInterface.BUTTON_NEGATIVE), heard);

		// A known name gives its app string, and the extra argument has no effect here. An unknown
		// name gives null, and an unknown array gives an empty array rather than the array passed.
		assertEquals("Exit", ui.getString("exit_prompt_title", new String[] { "unused" }));
		assertNull(ui.getString("no_such_string", new String[0]));
		assertArrayEquals(new String[0], ui.getStringArray("no_such_array", new String[] { "x" }));
	}

	@Test
	public void castChooserAndVolumeDialogs()
	{
		CastDialogCallback callback = new CastDialogCallback()
		{
			@Override
			public void onCastDeviceSelected(String deviceName)
			{
				heard.add("cast to " + deviceName);
			}

			@Override
			public void onStopCastingClicked()
			{
				heard.add("stop casting");
			}
		};
		ui.showCastChooserDialog(callback, "Cast to", "No devices", new String[] { "Living room", "Kitchen" });
		// Item 1 is the second name, Kitchen, as the list below expects.
		shadowOf(latestDialog()).clickOnItem(1);
		ui.showCastChooserDialog(callback, "Cast to", "No devices", new String[0]);
		// With no devices, the dialog shows the empty text as its message.
		assertEquals("No devices", shadowOf(latestDialog()).getMessage().toString());

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The volume starts at 3 so that the change and its undo can be told apart.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		ui.showCastControllerDialog(callback, "Living room", "Stop casting");
		AlertDialog controller = latestDialog();
		SeekBar slider = controller.findViewById(R.id.volumeSlider);
		// Moving the slider sets the music stream volume directly.
		slider.setProgress(7);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The negative button reports stop casting and puts the volume back to 3.
		click(controller, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(Arrays.asList("cast to Kitchen", "stop casting"), heard);
	}

	@Test
	public void qualityTierByGpuFamilyAndCores()
	{
		// All four calls use the same screen and the same last argument, 3. Only the GPU name,
		// vendor and core count change.
		DeviceQualitySetting.Quality exact = DeviceQualitySetting.detectQualitySetting("Qualcomm", "Adreno (TM) 320", 2, new Point(1280, 720), 3);
		DeviceQualitySetting.Quality between = DeviceQualitySetting.detectQualitySetting("Qualcomm", "Adreno (TM) 320", 3, new Point(1280, 720), 3);
		DeviceQualitySetting.Quality unknownAdreno = DeviceQualitySetting.detectQualitySetting("Qualcomm", "Adreno (TM) 999", 8, new Point(1280, 720), 3);
		DeviceQualitySetting.Quality unknown = DeviceQualitySetting.detectQualitySetting("Acme", "SoftGPU", 8, new Point(1280, 720), 3);

		// Two cores match exactly, giving tier 2 with no fallback. Three cores with the same GPU
		// still give tier 2, but as a fallback. An unknown Adreno model falls back to 2, and an
		// unknown vendor falls back to 1.
		assertEquals("2 false", exact.tier + " " + exact.isFallback);
		assertEquals("2 true", between.tier + " " + between.isFallback);
		assertEquals("2 true", unknownAdreno.tier + " " + unknownAdreno.isFallback);
		assertEquals("1 true", unknown.tier + " " + unknown.isFallback);
	}

	@Test(expected = IllegalArgumentException.class)
	public void qualityTierRejectsNullArguments()
	{
		// A null second argument is rejected with IllegalArgumentException.
		DeviceQualitySetting.detectQualitySetting("Qualcomm", null, 4, new Point(1, 1), 3);
	}

	@Test
	public void permissionsGrantedAskedAndDenied()
	{
		Permissions permissions = new Permissions(() -> activity, activity, ui, (permission, granted) -> heard.add(permission + " " + granted));
		// A permission already granted is reported true at once, with no popup.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		permissions.requestPermissions(new String[] { Manifest.permission.CAMERA }, "Title", "Short", "Long");
		assertEquals(Collections.singletonList(Manifest.permission.CAMERA + " true"), heard);

		permissions.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, "Title", "We need the mic", "Long");
		// This permission is not granted, so a popup shows the short text.
		AlertDialog popup = latestDialog();
		assertEquals("We need the mic", shadowOf(popup).getMessage().toString());
		click(popup, DialogInterface.BUTTON_POSITIVE);

		// Accepting the popup starts PermissionsActivity, which is built here from that same
		// intent.
		Intent started = shadowOf(activity).getNextStartedActivity();
		PermissionsActivity asker = Robolectric.buildActivity(PermissionsActivity.class, started).create().get();
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, shadowOf(asker).getLastRequestedPermission().requestedPermissions);
		// A denial is fed straight into the result callback; the activity then finishes and false
		// is reported.
		asker.onRequestPermissionsResult(shadowOf(asker).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(asker.isFinishing());
		// Cleared so the check below sees only what the next request starts.
		shadowOf(activity).clearNextStartedActivities();

		// After a denial, asking again starts no activity and reports false at once.
		permissions.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, "Title", "Short", "Long");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(Arrays.asList(Manifest.permission.CAMERA + " true", Manifest.permission.RECORD_AUDIO + " false",
				Manifest.permission.RECORD_AUDIO + " false"), heard);
	}

	@Test(expected = IllegalArgumentException.class)
	public void permissionsRejectAnEmptyList()
	{
		// An empty list is rejected before anything is shown.
		new Permissions(() -> activity, activity, ui, (permission, granted) -> {}).requestPermissions(new String[0], null, null, null);
	}

	@Test
	public void permissionsActivityWithoutRegistrationFinishes()
	{
		// An id with no registered request makes the activity finish as soon as it is created.
		Intent intent = new Intent(activity, PermissionsActivity.class).putExtra("id", "nobody");
		assertTrue(Robolectric.buildActivity(PermissionsActivity.class, intent).create().get().isFinishing());
	}

	@Test
	public void obbAndConfigPaths()
	{
		Map<String, Object> config = new HashMap<>();
		// Here OBB_ENABLED must be a Boolean true; the string "yes" gives null.
		config.put("OBB_ENABLED", true);
		config.put("OBB_MAIN_FILENAME", "main.1.obb");
		assertEquals("main.1.obb", InternalUtil.mainObbFileName(config));
		config.put("OBB_ENABLED", "yes");
		assertNull(InternalUtil.mainObbFileName(config));

		// Robolectric has no external storage, and so no OBB folder, until one is added.
		ShadowEnvironment.addExternalDir("external");
		Map<String, String> properties = new HashMap<>();
		// This overload reads string properties, in which "true" enables OBB.
		properties.put("OBB_ENABLED", "true");
		properties.put("OBB_MAIN_FILENAME", "main.1.obb");
		assertEquals(new File(activity.getObbDir(), "main.1.obb"), InternalUtil.getObbPath(activity, properties, "main"));
		// No patch name is set, so the patch path is null.
		assertNull(InternalUtil.getObbPath(activity, properties, "patch"));

		assertEquals(activity.getApplicationInfo().sourceDir, InternalUtil.getApkPath(activity).getPath());
		// Under this setup the version code is 1, and loadConfig returns an empty config.
		assertEquals(1, InternalUtil.getVersionCode(activity));
		assertTrue(InternalUtil.loadConfig(activity).isEmpty());
		assertFalse(InternalUtil.getFilesDir(activity) == null);
	}
}
