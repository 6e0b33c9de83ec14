/*
 * Groups the Android UI helpers: toasts, one indeterminate progress spinner, alert dialogs with up
 * to three buttons, exit and notification prompts built from string resources, and cast device
 * chooser and volume dialogs. Each public view or dialog method builds its UI inside a Runnable
 * handed to Common.runOnUIThread instead of touching views directly. Dialogs and the spinner are
 * hosted by the platform environment's current activity, while the application context supplies
 * resources, toasts and the audio manager. The spinner is tracked in one shared AtomicReference so
 * that start and stop pair up.
 */
package com.nordanix.plugins.ajavatools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.nordanix.plugins.ajavatools.util.Common;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AJTUI {

	/**
	 * Every volume read and write in the cast controller uses the music stream.
	 */
	private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

	private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.AJTUI");

	private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
	private final Context						mContext;
	private final Runnable						mExitApp;
	private final int							mScreenWidth;
	private final int							mScreenHeight;
	/**
	 * Holds the spinner on screen, or null; start sets it only when it is empty and stop clears
	 * it, so at most one spinner exists at a time.
	 */
	private final AtomicReference<ProgressBar>	mPb;
	private final AudioManager					mAudioManager;

	/**
	 * orientWidth and orientHeight size the spinner's overlay layout; the context is taken from
	 * the current activity here, so one must exist at construction.
	 */
	public AJTUI(AJavaToolsPlatformEnvironment platformEnvironment, Runnable exitApp, int orientWidth, int orientHeight) {

		this.mPlatformEnvironment = platformEnvironment;
		this.mContext = mPlatformEnvironment.getCurrentActivity().getApplicationContext();
		this.mExitApp = exitApp;
		this.mScreenWidth = orientWidth;
		this.mScreenHeight = orientHeight;
		this.mPb = new AtomicReference<ProgressBar>();
		this.mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public void showToast(final String message) {
		mLog.trace("showToast({})", message);
		Common.runOnUIThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void startIndeterminateProgress(final int gravity) {
		mLog.trace("startIndeterminateProgress({})", gravity);
		Common.runOnUIThread(new Runnable() {

			@Override
			public void run() {
				ProgressBar pb = new ProgressBar(mContext);
				// A second start while a spinner is showing fails this check, and the bar just
				// built is dropped without being added.
				if (mPb.compareAndSet(null, pb)) {
					pb.setIndeterminate(true);

					LinearLayout ll = new LinearLayout(mContext);
					ll.setGravity(gravity);
					ll.addView(pb);

					// The wrapper fills the width and height given to the constructor and
					// positions the bar by the requested gravity, overlaid on the activity's
					// existing content.
					mPlatformEnvironment.getCurrentActivity().getWindow().addContentView(ll, new ViewGroup.LayoutParams(mScreenWidth, mScreenHeight));
				}
			}
		});
	}

	public void stopIndeterminateProgress() {
		mLog.trace("stopIndeterminateProgress()");
		Common.runOnUIThread(new Runnable() {

			@Override
			public void run() {
				// Cleared before removal, so a later start can add a fresh bar and a repeated stop
				// does nothing. The bar's wrapper layout goes with it.
				ProgressBar pb = mPb.getAndSet(null);
				if (pb != null) {
					ViewGroup vg = (ViewGroup) pb.getParent();
					// The bar sits inside its LinearLayout wrapper, so the wrapper is removed from
					// its own parent; if either parent is already gone nothing is removed.
					if (vg != null && vg.getParent() != null) {
						((ViewGroup) vg.getParent()).removeView(vg);
					}
				}
			}
		});
	}

	/**
	 * A null or empty label leaves that button out; the callback receives the DialogInterface
	 * constant of the button that was clicked.
	 */
	public void showAlert(final AlertCallback callback, final String title, final String message, final String buttonPositive,
			final String buttonNegative, final String buttonNeutral) {
		mLog.trace("showAlert({}, {}, {}, {}, {}, {})", callback, title, message, buttonPositive, buttonNegative, buttonNeutral);
		Common.runOnUIThread(new Runnable() {

			@Override
			public void run() {

				final DialogInterface.OnClickListener clicklistener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mLog.debug("onAlertDismissed : {}", id);
						callback.onAlertButtonClicked(id);
					}
				};

				// Cancellation, such as pressing back, is reported as BUTTON_NEGATIVE, so callers
				// cannot tell it apart from the negative button.
				final DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mLog.debug("onAlertDismissed : {}", DialogInterface.BUTTON_NEGATIVE);
						callback.onAlertButtonClicked(DialogInterface.BUTTON_NEGATIVE);
					}
				};

				// Show the dialog
				AlertDialog.Builder adb = new AlertDialog.Builder(mPlatformEnvironment.getCurrentActivity());
				AlertDialog dialog = adb.create();
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setOnCancelListener(cancellistener);

				if (!TextUtils.isEmpty(buttonPositive)) {
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonPositive, clicklistener);
				}

				if (!TextUtils.isEmpty(buttonNegative)) {
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonNegative, clicklistener);
				}

				if (!TextUtils.isEmpty(buttonNeutral)) {
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttonNeutral, clicklistener);
				}

				dialog.show();
			}
		});
	}

	/**
	 * The labels come from the notification_prompt_* string resources with no format arguments; a
	 * missing button resource yields null and drops that button.
	 */
	public void showNotificationPrompt(AlertCallback callback) {
		mLog.trace("showNotificationPrompt({})", callback);
		String[] repl = new String[0];
		showAlert(callback, getString("notification_prompt_title", repl), getString("notification_prompt_message", repl),
				getString("notification_prompt_button_yes", repl), getString("notification_prompt_button_no", repl), null);
	}

	public void showExitPrompt(final AlertCallback callback) {
		mLog.trace("showExitPrompt({})", callback);
		// Positive (exit) runs the exit runnable and does not notify the caller; negative and
		// cancellation are forwarded unchanged.
		AlertCallback exitCallback = new AlertCallback() {
			@Override
			public void onAlertButtonClicked(int buttonId) {
				if (buttonId == DialogInterface.BUTTON_POSITIVE) {
					mExitApp.run();
				} else {
					callback.onAlertButtonClicked(buttonId);
				}
			}
		};
		String[] repl = new String[0];
		showAlert(exitCallback, getString("exit_prompt_title", repl), getString("exit_prompt_message", repl), getString("exit_prompt_button_exit", repl),
				getString("exit_prompt_button_cancel", repl), null);
	}

	/**
	 * Looks the key up as a string resource of the app package and returns null when none exists
	 * (identifier 0); otherwise it formats it, e.g. "Score %1$s" with {"7"} gives "Score 7".
	 */
	public String getString(String key, String[] replacement) {
		String ret;
		Resources resources = mContext.getResources();
		int rsid = resources.getIdentifier(key, "string", mContext.getPackageName());
		if (rsid != 0) {
			ret = resources.getString(rsid, (Object[]) replacement);
		} else {
			ret = null;
		}
		return ret;
	}

	/**
	 * An unknown key gives an empty array, not null, and entries go through String.format only
	 * when replacements are given.
	 */
	public String[] getStringArray(String key, String[] replacement) {
		String[] ret;
		String packageName = mContext.getPackageName();

		Resources resources = mContext.getResources();
		int rsid = resources.getIdentifier(key, "array", packageName);
		if (rsid == 0) {
			ret = new String[0];
		} else {
			ret = resources.getStringArray(rsid);
			if (replacement != null && replacement.length > 0) {
				int len = ret.length;
				for (int i = 0; i < len; i++) {
					ret[i] = String.format(ret[i], (Object[]) replacement);
				}
			}
		}
		return ret;
	}

	public void showCastChooserDialog(final CastDialogCallback callback, final String dialogTitle, final String errorMessage, String[] deviceNames) {

		// A null array and an empty one both lead to the error dialog below.
		final List<String> castDevicesNames = deviceNames != null ? Arrays.asList(deviceNames) : null;

		Common.runOnUIThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(mPlatformEnvironment.getCurrentActivity());

				if (castDevicesNames == null || castDevicesNames.size() <= 0) {
					builder.setMessage(errorMessage);
					builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
						}
					});
				} else {
					builder.setTitle(dialogTitle);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(mPlatformEnvironment.getCurrentActivity(), R.layout.cast_list,
							castDevicesNames);
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							// item is the clicked row index, which indexes the same list the
							// adapter displays.
							callback.onCastDeviceSelected(castDevicesNames.get(item));
							dialog.dismiss();
						}
					});
				}
				createAndShowDialog(builder);
			}
		});
	}

	public void showCastControllerDialog(final CastDialogCallback callback, final String deviceName, final String buttonName) {

		// Read before the dialog is posted, so the stop button can put back the volume that was
		// set before any slider changes.
		final int originalVolumeProgress = mAudioManager.getStreamVolume(STREAM_TYPE);

		Common.runOnUIThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(mPlatformEnvironment.getCurrentActivity());
				builder.setTitle(deviceName);
				builder.setMessage("");

				View castSeekBar = View.inflate(mContext, R.layout.cast_seekbar, null);
				builder.setView(castSeekBar);
				SeekBar seekBar = castSeekBar.findViewById(R.id.volumeSlider);
				// The slider range matches the stream's volume steps, so its progress is used
				// directly as a volume index.
				seekBar.setMax(mAudioManager.getStreamMaxVolume(STREAM_TYPE));
				seekBar.setProgress(mAudioManager.getStreamVolume(STREAM_TYPE));
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Each move sets the device volume immediately and shows the system volume
						// UI.
						setStreamVolume(progress);
					}
				});
				builder.setNegativeButton(buttonName, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						callback.onStopCastingClicked();
						dialog.dismiss();
						// Restores the captured volume; closing the dialog by touching outside
						// skips both this and the callback.
						setStreamVolume(originalVolumeProgress);
					}
				});
				createAndShowDialog(builder);
			}
		});
	}

	private void createAndShowDialog(AlertDialog.Builder builder) {
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	private void setStreamVolume(int volumeProgress) {
		mAudioManager.setStreamVolume(STREAM_TYPE, volumeProgress, AudioManager.FLAG_SHOW_UI);
	}
}
