package csdk.glucentralservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;


import com.nordanix.testutil.LocalHttpServer;

import csdk.glucentralservices.consent.ConsentUI;
import csdk.glucentralservices.consent.IConsentListener;
import csdk.glucentralservices.devicetiers.DeviceTier;
import csdk.glucentralservices.devicetiers.DeviceTiers;
import csdk.glucentralservices.devicetiers.DeviceUtil;
import csdk.glucentralservices.eventbus.CollectionUtil;
import csdk.glucentralservices.eventbus.GluEventBus;
import csdk.glucentralservices.network.DownloadInfo;
import csdk.glucentralservices.network.Downloader;
import csdk.glucentralservices.network.NetworkResponse;
import csdk.glucentralservices.network.NetworkUtils;
import csdk.glucentralservices.util.AndroidPlatform;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CentralServicesTest
{
	private static final GluEventBus BUS = GluEventBus.SHARED;

	private static Object subscribe(String channel, BlockingQueue<GluEventBus.Event> received)
	{
		return BUS.subscribe(GluEventBus.GLOBAL_TOKEN, "test", Collections.singletonList(channel),
				(bus, token, id, evt) -> received.add(evt));
	}

	@Test
	public void eventBusDeliversToSubscribersOfTheChannelOnly() throws Exception
	{
		BlockingQueue<GluEventBus.Event> game = new LinkedBlockingQueue<>();
		BlockingQueue<GluEventBus.Event> other = new LinkedBlockingQueue<>();
		Object token = subscribe("#game", game);
		Object otherToken = subscribe("#other", other);
		assertTrue(BUS.isConnected());

		BUS.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#game", "start", "@test",
				Collections.<String, Object>singletonMap("level", 3L)));
		GluEventBus.Event evt = game.poll();
		assertEquals("#game", evt.channel);
		assertEquals("start", evt.action);
		assertEquals("@test", evt.sender);
		assertEquals(3L, evt.data.get("level"));
		assertTrue(other.isEmpty());

		BUS.unsubscribe(token);
		BUS.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#game", "again", null, null));
		assertTrue(game.isEmpty());
		BUS.unsubscribe(otherToken);
		// A list becomes a map too.
		assertEquals(Arrays.asList(1, 2), CollectionUtil.toMap(Arrays.asList(1, 2)).get("v"));
	}

	@Test
	public void handlerExceptionComesBackAsErrorEvent()
	{
		BlockingQueue<GluEventBus.Event> errors = new LinkedBlockingQueue<>();
		Object errorToken = subscribe("#eb.error", errors);
		Object failing = BUS.subscribe(GluEventBus.GLOBAL_TOKEN, "failing", Collections.singletonList("#fail"),
				(bus, token, id, evt) -> { throw new IllegalStateException("boom"); });

		BUS.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#fail", "go", "@test", null));
		GluEventBus.Event error = errors.poll();
		assertEquals("error", error.action);
		assertEquals(IllegalStateException.class.getName(), error.data.get("errorClass"));
		assertEquals("boom", error.data.get("errorMessage"));
		assertEquals("#fail", error.data.get("channel"));
		assertEquals("go", error.data.get("action"));
		assertEquals("failing", error.data.get("id"));
		BUS.unsubscribe(failing);
		BUS.unsubscribe(errorToken);
	}

	private static IConsentListener consentListener(final List<String> heard)
	{
		return new IConsentListener()
		{
			@Override
			public void onConsentStatusReceived(String info, Throwable ex)
			{
				heard.add("status " + info + " " + ex);
			}

			@Override
			public void onConsentEventReceived(String eventName)
			{
				heard.add("event " + eventName);
			}
		};
	}

	@Test
	public void consentDialogLoadsTheFormAndReportsEvents()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> heard = new ArrayList<>();
		new ConsentUI(activity).showConsent("{\"text\":\"We use data.\"}", consentListener(heard));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("function setUpConsentDialog"));

		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
		String setup = shadowOf(webView).getLastLoadedUrl();
		assertTrue(setup.startsWith("javascript:try{setUpConsentDialog({\"args\":{\"info\":"));
		assertTrue(setup.contains("We use data."));
		assertTrue(setup.contains("\\\"plat\\\":\\\"android\\\""));

		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "consent://consent/?action=load_complete&status=ok"));
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "consent://consent/?action=event&status=accept");
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "consent://consent/?action=dismiss&status=accepted");
		assertEquals(Arrays.asList("event accept", "status accepted null"), heard);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void remoteConsentFormIsReadOffTheUiThreadAndAFailedOneClosesTheDialog() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> heard = new ArrayList<>();
		IConsentListener listener = consentListener(heard);
		try (LocalHttpServer server = new LocalHttpServer().serve("/form.html", 200, "<p>Remote form</p>"))
		{
			new ConsentUI(activity).showConsent("{\"consent_form_url\":\"" + server.url("/form.html") + "\"}", listener);
			Dialog dialog = ShadowDialog.getLatestDialog();
			WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
			// Nothing is read on the UI thread: the page comes back through its queue.
			assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
			for (int i = 0; i < 100 && shadowOf(webView).getLastLoadDataWithBaseURL() == null; i++)
			{
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("<p>Remote form</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

			new ConsentUI(activity).showConsent("{\"consent_form_url\":\"" + server.url("/missing.html") + "\"}", listener);
			Dialog failed = ShadowDialog.getLatestDialog();
			for (int i = 0; i < 100 && heard.isEmpty(); i++)
			{
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(heard.get(0).startsWith("status null java.io.FileNotFoundException"));
			assertFalse(failed.isShowing());
		}
	}

	@Test
	public void consentDialogWithBadJsonThrowsAndCloses()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		try
		{
			new ConsentUI(activity).showConsent("{not json", null);
			throw new AssertionError("no exception");
		}
		catch (RuntimeException expected)
		{
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void deviceTiersForCoresAndScreens() throws Exception
	{
		setGpu("Qualcomm", "Adreno (TM) 320", 3);
		DeviceTier exact = DeviceTiers.detectQualitySetting(2, new Point(1920, 1080));
		DeviceTier between = DeviceTiers.getDeviceTier(3, 1920, 1080);
		setGpu("Qualcomm", "Adreno (TM) 540", 3);
		DeviceTier below = DeviceTiers.detectQualitySetting(4, new Point(2560, 1440));
		setGpu("Unknown", "SoftGPU", 3);
		DeviceTier unknown = DeviceTiers.detectQualitySetting(8, new Point(800, 480));
		setGpu(null, null, 0);

		assertEquals("2 false", exact.tier + " " + exact.fallback);
		assertEquals("2 true", between.tier + " " + between.fallback);
		assertEquals("5 true", below.tier + " " + below.fallback);
		assertEquals("1 true", unknown.tier + " " + unknown.fallback);
	}

	private static void setGpu(String vendor, String renderer, int esVersion) throws Exception
	{
		DeviceUtil.GlesData data = null;
		if (vendor != null)
		{
			data = new DeviceUtil.GlesData();
			data.gpuVendor = vendor;
			data.gpuRenderer = renderer;
			data.highestEsVersion = esVersion;
		}
		Field field = DeviceUtil.class.getDeclaredField("glesData");
		field.setAccessible(true);
		field.set(null, data);
	}

	@Test
	public void downloadCompletionReachesTheListener() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Downloader downloader = new Downloader(context);
		downloader.init();
		final List<String> done = new ArrayList<>();
		Downloader.DownloadListener listener = new Downloader.DownloadListener()
		{
			@Override
			public void onDownloadComplete(boolean success, DownloadInfo info)
			{
				done.add(success + " " + info.destinationPath);
			}
		};
		File dest = new File(context.getFilesDir(), "dl/level.bin");
		downloader.download("http://127.0.0.1/level.bin", dest.getPath(), listener);

		// Play the download manager's part: the file arrives and the completion is broadcast.
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		completeDownload(context, dm, newestDownload(dm), "level data");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("true " + dest.getPath()), done);
		assertEquals("level data", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));

		// The app stops while a download runs; after the restart the same URL is asked for, once
		// more with another file, and both requests get their file.
		done.clear();
		downloader.download("http://127.0.0.1/roster.bin", dest.getPath(), null);
		downloader.destroy();
		long running = newestDownload(dm);
		shadowOf(shadowOf(dm).getRequest(running)).setStatus(DownloadManager.STATUS_RUNNING);
		Downloader restarted = new Downloader(context);
		restarted.init();
		File other = new File(context.getFilesDir(), "dl/roster-copy.bin");
		restarted.download("http://127.0.0.1/roster.bin", dest.getPath(), listener);
		restarted.download("http://127.0.0.1/roster.bin", other.getPath(), listener);
		completeDownload(context, dm, running, "roster");
		completeDownload(context, dm, newestDownload(dm), "roster");
		shadowOf(Looper.getMainLooper()).idle();
		restarted.destroy();
		assertEquals(Arrays.asList("true " + dest.getPath(), "true " + other.getPath()), done);
		assertEquals("roster", new String(Files.readAllBytes(other.toPath()), StandardCharsets.UTF_8));
	}

	private static long newestDownload(DownloadManager dm)
	{
		long newest = -1;
		android.database.Cursor cursor = dm.query(new DownloadManager.Query());
		while (cursor.moveToNext())
			newest = Math.max(newest, cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
		return newest;
	}

	private static void completeDownload(Context context, DownloadManager dm, long id, String content) throws Exception
	{
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		File cache = File.createTempFile("download", ".bin", context.getCacheDir());
		Files.write(cache.toPath(), content.getBytes(StandardCharsets.UTF_8));
		request.setDestinationUri(Uri.fromFile(cache));
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	@Test
	public void httpRequestReturnsBodyAndStatus() throws Exception
	{
		try (LocalHttpServer server = new LocalHttpServer().serve("/ok", 200, "hello").serve("/missing", 404, "nope").serve("/down", 503, ""))
		{
			NetworkResponse ok = NetworkUtils.sendRequest("POST", new URL(server.url("/ok")), Collections.singletonMap("X-Test", "1"), "body", 5000);
			NetworkResponse missing = NetworkUtils.sendRequest("GET", new URL(server.url("/missing")), Collections.<String, String>emptyMap(), null, 5000);

			assertEquals(200, ok.code);
			assertEquals("hello", new String(ok.body, StandardCharsets.UTF_8));
			assertEquals(404, missing.code);
			assertEquals("nope", new String(missing.body, StandardCharsets.UTF_8));
			assertNull(missing.error);
			NetworkResponse down = NetworkUtils.sendRequest("GET", new URL(server.url("/down")), Collections.<String, String>emptyMap(), null, 5000);
			assertEquals(503, down.code);
			assertEquals(0, down.body.length);
		}
	}

	@Test
	public void platformServicesAnswerTheCore() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		AndroidPlatform platform = new AndroidPlatform(context);

		platform.writeProperties("game", new String[] { "a", "1", "b", "2" });
		assertArrayEquals(new String[] { "b", "2" }, platform.readProperties("game", new String[] { "b", "c" }));
		platform.setIdentityCache(new String[] { "idfa" });
		assertArrayEquals(new String[] { "idfa" }, platform.getIdentityCache());

		ByteBuffer md5 = ByteBuffer.allocate(16);
		platform.md5(ByteBuffer.wrap("abc".getBytes(StandardCharsets.US_ASCII)), md5);
		assertEquals("kAFQmDzST7DWlj99KOF/cg==", Base64.encodeToString(md5.array(), Base64.NO_WRAP));
		ByteBuffer mac = ByteBuffer.allocate(32);
		platform.hmacSHA256(ByteBuffer.wrap("data".getBytes(StandardCharsets.US_ASCII)), ByteBuffer.wrap("key".getBytes(StandardCharsets.US_ASCII)), mac);
		assertEquals("UDH+PZicbRU3oBP6bnOdojRj/a7DtwE32Cjjas4iG9A=", platform.base64Encode(ByteBuffer.wrap(mac.array())));
		assertEquals(context.getPackageName(), platform.getApplicationID());
		assertEquals("1.0", platform.getApplicationVersion());
		platform.destroy();
	}

	@Test
	public void asyncPlatformResultsArriveOnTheBus() throws Exception
	{
		BlockingQueue<GluEventBus.Event> results = new LinkedBlockingQueue<>();
		Object token = subscribe("#csdk.glucentralservices.platform.evt", results);
		AndroidPlatform platform = new AndroidPlatform(RuntimeEnvironment.getApplication());
		// A character outside the Basic Multilingual Plane and a NUL come back whole.
		String body = "{\"cheer\":\"\uD83E\uDD89 Hoo\"}\u0000bc";
		try (LocalHttpServer server = new LocalHttpServer().serve("/config", 200, body))
		{
			platform.sendHTTPRequest(server.url("/config"), "GET", new String[] { "Accept", "application/json" }, null, 5000, 41);
			GluEventBus.Event http = results.poll(10, TimeUnit.SECONDS);
			assertEquals("onHTTPResponse", http.action);
			assertEquals(41L, http.data.get("callback"));
			assertEquals(200L, http.data.get("code"));
			assertEquals(body, http.data.get("body"));

			platform.scheduleEvent(10, 42);
			GluEventBus.Event timer = results.poll(10, TimeUnit.SECONDS);
			assertEquals("onTimerEvent", timer.action);
			assertEquals(42L, timer.data.get("callback"));
		}
		finally
		{
			platform.destroy();
			BUS.unsubscribe(token);
		}
	}
}
