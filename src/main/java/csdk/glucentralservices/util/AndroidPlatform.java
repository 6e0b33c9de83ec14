/*
 * Connects a native layer to Android services. Each native caller passes a long callback handle,
 * and results come back through the private native methods at the end of the class. Blocking work
 * runs in one of three places: a fresh thread from runAsync, the single shared Timer thread, or
 * the UI thread (consent). Results may therefore reach native code on a thread other than the
 * caller's. The constructor sets up the Timer and the Downloader, and destroy tears both down.
 * After destroy, scheduleEvent fails, because a cancelled java.util.Timer rejects new tasks. The
 * identity cache lives in the "glucentralservices" preferences file, which getIdentityCache and
 * setIdentityCache share.
 */
package csdk.glucentralservices.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Base64;

import csdk.glucentralservices.AndroidUtils;
import csdk.glucentralservices.consent.ConsentUI;
import csdk.glucentralservices.consent.IConsentListener;
import csdk.glucentralservices.devicetiers.DeviceTier;
import csdk.glucentralservices.devicetiers.DeviceTiers;
import csdk.glucentralservices.devicetiers.DeviceUtil;
import csdk.glucentralservices.network.DownloadInfo;
import csdk.glucentralservices.network.Downloader;
import csdk.glucentralservices.network.NetworkResponse;
import csdk.glucentralservices.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AndroidPlatform {
    /**
     * Name of the preferences file behind the identity cache. It is separate from the files named
     * by callers of readProperties and writeProperties, unless a caller passes this same name.
     */
    private static final String SHARED_PREFS_SDK_DATA = "glucentralservices";

    private final Context mContext;
    private final SharedPreferences mSDKData;
    private final Timer mTimer;
    private final Downloader mDownloader;

    public AndroidPlatform(Context host) {
        // Holding the application context rather than the passed-in host avoids keeping a
        // reference to a short-lived context such as an Activity.
        mContext = host.getApplicationContext();
        mSDKData = host.getSharedPreferences(SHARED_PREFS_SDK_DATA, Context.MODE_PRIVATE);

        // Allocate and initialise a single Timer instance for ALL platform events i.e. event scheduling via
        // "onTimerEvent" native callback. (we defer calling cancel() to destroy() to save creating a timer/thread per
        // timer task)
        mTimer = new Timer("GluCentralServices-AndroidPlatform");

        // The downloader needs init() here before downloadFile can use it, and destroy() releases
        // it again.
        mDownloader = new Downloader(mContext);
        mDownloader.init();
    }

    public void destroy() {
        mDownloader.destroy();
        mTimer.cancel();
    }

    /**
     *
     * @param url URL
     * @param method REST method
     * @param flatHeaders HTTP headers in flat name/value format
     * @param body request body
     * @param timeoutMS time out value, ms
     * @param nativeCallback client callback to call once async operation completes
     * @throws MalformedURLException
     */
    public void sendHTTPRequest(
            String url, final String method, String[] flatHeaders,
            final String body, final long timeoutMS, final long nativeCallback) throws MalformedURLException {
        // The URL is parsed on the calling thread, so a malformed URL throws to the caller and the
        // native callback is never invoked.
        final URL parsedUrl = new URL(url);
        final Map<String, String> headers = new HashMap<>();
        if (flatHeaders != null) {
            // de-serialise flat array of [name][value]+
            for (int i = 0; i < flatHeaders.length; i += 2) {
                headers.put(flatHeaders[i], flatHeaders[i + 1]);
            }
        }
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread. The response code and body are passed to native code
                // exactly as NetworkUtils returns them.
                NetworkResponse resp = NetworkUtils.sendRequest(method, parsedUrl, headers, body, timeoutMS);
                onHTTPResponse(nativeCallback, resp.code, resp.body);
            }
        });
    }

    public void downloadFile(String sourceUrl, String dest, long timeoutMS, final long nativeCallback) {
        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
            @Override
            public void onDownloadComplete(boolean success, DownloadInfo downloadInfo) {
                // A failed download is reported as code 0 with an empty path. A successful one
                // always reports 200, whatever the server sent, together with the destination path
                // recorded by the downloader.
                int responseCode = 0;
                String responsePath = "";
                if (success) {
                    responseCode = 200;
                    responsePath = downloadInfo.destinationPath;
                }
                onDownloadResponse(nativeCallback, responseCode, responsePath);
            }
        };
        mDownloader.download(sourceUrl, dest, listener);
    }

    public void scheduleEvent(long msFromNow, final long nativeCallback) {
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                onTimerEvent(nativeCallback);
            }
        };

        // Every task shares the one Timer thread, so events fire one after another and a slow
        // onTimerEvent delays the later ones. A negative delay makes Timer.schedule throw.
        mTimer.schedule(t, msFromNow);
    }

    public void getStandardDeviceIdentities(final long nativeCallback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Builds a flat [name][value] array. The Android ID pair is always present, and
                // the GAID pair is added only when an advertising ID was obtained, so the result
                // has either 2 or 4 entries.
                List<String> list = new ArrayList<>();

                list.add("DEVICE_ANDROID_ID");
                list.add(AndroidUtils.getAndroidID(mContext));

                String gaid = AndroidUtils.getAdvertisingID(mContext);
                if (gaid != null) {
                    list.add("DEVICE_GAID");
                    list.add(gaid);
                }

                String[] ret = new String[list.size()];
                onDeviceIdentities(nativeCallback, list.toArray(ret));
            }
        });
    }

    public void getAdTrackingStatus(final long nativeCallback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.AdInfo adInfo = AndroidUtils.getAdInfo(mContext);
                // Maps the lookup to a tri-state value: -1 when no ad info is available, 1 when
                // tracking is enabled, 0 when it is disabled.
                int status = adInfo == null ? -1 : adInfo.adTrackingEnabled ? 1 : 0;
                onAdTrackingStatus(nativeCallback, status);
            }
        });
    }

    public String[] getIdentityCache() {
        // extract all the true values, i.e. that host has persisted in their cache
        // (see setIdentityCache for format)
        List<String> cache = new ArrayList<>();
        for (Map.Entry<String, ?> kv : mSDKData.getAll().entrySet()) {
            // Only entries stored as Integer 1 match, because equals(1) compares against a boxed
            // Integer. A string "1" or a long 1 in the same file is skipped.
            if (kv.getValue().equals(1)) {
                cache.add(kv.getKey());
            }
        }

        String[] ret = new String[cache.size()];
        return cache.toArray(ret);
    }

    public void setIdentityCache(String[] identities) {
        // convert p1, p2 -> p1, 1, p2, 1
        SharedPreferences.Editor edit = mSDKData.edit();
        // Entries are only ever added here, never removed. A duplicate id just rewrites the same
        // key, and ids from earlier calls stay in the cache.
        for (String id : identities) {
            edit.putInt(id, 1);
        }

        // apply() commits to memory at once and writes to disk in the background, so an immediate
        // getIdentityCache already sees the new ids.
        edit.apply();
    }

    public String privateFilePath() {
        return mContext.getFilesDir().toString();
    }

    public boolean checkPrivateDirectoryExists(String name, boolean doCreate) {
        File f = new File(name);
        // Returns true for any existing path, even a plain file. mkdirs also creates missing
        // parent directories, and it runs only when the path is absent and doCreate is set.
        return f.exists() || (doCreate && f.mkdirs());
    }

    public boolean removePrivateData(String privateDirectory) {
        boolean success = true;
        File fileOrDirectory = new File(privateDirectory);
        // Deletes depth-first, because a directory must be empty before its own delete can
        // succeed.
        if (fileOrDirectory.isDirectory() && fileOrDirectory.list().length > 0) {
            // remove nested files/paths
            for (String child : fileOrDirectory.list()) {
                // The && short-circuits. Once one child fails, the remaining children are not
                // attempted and the parent's delete is skipped, so for a/{x, y}, failing on x
                // leaves y and a in place and returns false.
                success = (success && removePrivateData(new File(fileOrDirectory, child).getPath()));
            }
        }
        success = (success && fileOrDirectory.delete());

        return success;
    }

    public String getApplicationVersion() {
        String appVersion = "";
        try {
            // Falls back to an empty string when the package lookup fails.
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return appVersion;
    }

    public String getApplicationID() {
        return mContext.getPackageName();
    }

    /**
     * Read properties
     * @param name file name
     * @param propertyNames array of property names to read
     *
     * @return an array of property [name][value] pairs which have defined values
     */
    public String[] readProperties(String name, String[] propertyNames) {
        SharedPreferences sp = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);

        // Properties that are absent, or not stored as strings, are left out. So with names {"a",
        // "b"} and only "b" set, the result is {"b", value}, and its length is always even and at
        // most twice the input.
        List<String> res = new ArrayList<>(2 * propertyNames.length);
        for (String pname : propertyNames) {
            String v = sp.getString(pname, null);
            if (v != null) {
                res.add(pname);
                res.add(v);
            }
        }
        String[] ret = new String[res.size()];
        return res.toArray(ret);
    }

    /**
     * Write properties
     * @param name shared prefs name
     * @param propertyPairs array of [name][value] pairs
     */
    public void writeProperties(String name, String[] propertyPairs) {
        SharedPreferences sp = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sp.edit();
        try {
            // propertyPairs must have even length. An odd length throws on the last name, but the
            // finally block still applies every pair put before that point.
            for (int i = 0; i < propertyPairs.length; i += 2) {
                String pname = propertyPairs[i];
                edit.putString(pname, propertyPairs[i + 1]);
            }
        }
        finally {
            edit.apply();
        }
    }

    public void md5(ByteBuffer buf, ByteBuffer digest) throws NoSuchAlgorithmException {
        byte[] bytes = new byte[1024];
        MessageDigest md = MessageDigest.getInstance("MD5");
        // Reads the buffer in 1 KB chunks, which leaves its position at its limit. digest must
        // have at least 16 bytes remaining for the MD5 result.
        while (buf.remaining() > 0) {
            int len = Math.min(bytes.length, buf.remaining());
            buf.get(bytes, 0, len);
            md.update(bytes, 0, len);
        }
        byte[] digestBytes = md.digest(); //will also reset() MessageDigest
        digest.put(digestBytes);
    }

    public void hmacSHA256(ByteBuffer buf, ByteBuffer key, ByteBuffer signature) throws GeneralSecurityException {
        int keySize = key.remaining();
        // One scratch array serves three uses: it holds the key, then the data chunks, then the
        // 32-byte MAC output. Its size is at least 1024, and larger when the key is longer.
        byte[] bytes = new byte[Math.max(1024, keySize)];
        readAllBytes(key, bytes);

        SecretKeySpec keySpec = new SecretKeySpec(bytes, 0, keySize, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is passed to mac.init before the loop below, because the loop overwrites the
        // scratch array with data.
        mac.init(keySpec);
        while (buf.remaining() > 0) {
            int len = Math.min(bytes.length, buf.remaining());
            buf.get(bytes, 0, len);
            mac.update(bytes, 0, len);
        }
        // Writes the 32-byte HMAC-SHA256 result at the start of the scratch array, and only those
        // 32 bytes go to signature, which needs that much room.
        mac.doFinal(bytes, 0);
        signature.put(bytes, 0, 32);
    }

    public String base64Encode(ByteBuffer buf) {
        // Consumes all remaining bytes of buf, and the output is a single line because of NO_WRAP.
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public int getDeviceTier() {
        DeviceTier tier = DeviceTiers.getDeviceTier(mContext);
        // pack the boolean into the 'int' return by using bit 8
        return tier.tier | (tier.fallback ? (1 << 8) : 0);
    }

    public int getCpuCoreCount() {
        return DeviceUtil.getCpuCount();
    }

    public String getGpuDeviceVendor() {
        DeviceUtil.GlesData gl =  DeviceUtil.getGlesData();
        // "Unknown" is returned when no GLES data is available. The same holds for the renderer
        // name below.
        return gl != null ? gl.gpuVendor : "Unknown";
    }

    public String getGpuDeviceName() {
        DeviceUtil.GlesData gl =  DeviceUtil.getGlesData();
        return gl != null ? gl.gpuRenderer : "Unknown";
    }

    public String getLocale() {
        return "";
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public void showConsent(final long nativeCallback, final long nativeEventCallback, final Activity activity, final String config) {
        // Checked up front so a null activity fails on the calling thread, not later on the UI
        // thread.
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                ConsentUI consentUI = new ConsentUI(activity);
                consentUI.showConsent(
                        config,
                        new IConsentListener() {
                            @Override
                            public void onConsentStatusReceived(String consent, Throwable throwable) {
                                // A failure is reported through the same completion callback,
                                // carrying the throwable's message instead of a consent string.
                                if (throwable != null) {
                                    onShowConsentComplete(nativeCallback, throwable.getMessage());
                                } else {
                                    onShowConsentComplete(nativeCallback, consent);
                                }

                                // After completion, both native handles are released, so no events
                                // should arrive for them afterwards. Until then,
                                // onConsentEventReceived may forward any number of events.
                                deleteConsentCallbacks(nativeCallback, nativeEventCallback);
                            }

                            @Override
                            public void onConsentEventReceived(String consent) {
                                onConsentEvent(nativeEventCallback, consent);
                            }
                        });
            }
        });
    }

    public String readAssetAsString(String assetName) throws IOException {
        AssetManager am = mContext.getAssets();
        InputStream inputStream;
        try {
            inputStream = am.open(assetName);
        } catch (IOException e) {
            // A missing or unopenable asset yields null rather than an exception. IOExceptions
            // raised while reading still propagate.
            return null;
        }

        // Decodes with the platform default charset.
        Reader r = new BufferedReader(new InputStreamReader(inputStream));
        try {
            // available() is only a capacity hint, and the loop reads until end of stream whatever
            // it returns.
            StringBuilder sb = new StringBuilder(inputStream.available());
            char[] buffer = new char[16384];
            while (true) {
                int len = r.read(buffer);
                if (len < 0) break;
                sb.append(buffer, 0, len);
            }
            return sb.toString();
        } finally {
            r.close();
        }
    }

    /**
     * @param buf ByteBuffer to read into
     * @param bytes byte array to read ByteBuffer contents into
     */
    private static void readAllBytes(ByteBuffer buf, byte[] bytes) {
        // Copies every remaining byte, so bytes must be at least buf.remaining() long. hmacSHA256
        // guarantees this by sizing its array with the key length.
        buf.get(bytes, 0, buf.remaining());
    }

    private void runAsync(Runnable fn) {
        // Starts a new thread for each call, with no pooling or limit on concurrent requests.
        new Thread(fn).start();
    }

    private native void deleteConsentCallbacks(long nativeCallback, long nativeEventCallback);
    private native void onDeviceIdentities(long nativeCallback, String[] flatIdentities);
    private native void onAdTrackingStatus(long nativeCallback, int status);
    private native void onHTTPResponse(long nativeCallback, int responseCode, byte[] result);
    private native void onDownloadResponse(long nativeCallback, int code, String fileName);
    private native void onTimerEvent(long nativeCallback);
    private native void onShowConsentComplete(long nativeCallback, String result);
    private native void onConsentEvent(long nativeCallback, String result);
}
