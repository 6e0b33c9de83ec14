/*
 * Collects analytics events and profile-value updates and writes them as JSON records to two
 * record streams: the main analytics stream and the PPS stream. Public methods run on any thread.
 * They build or capture event data and post a message to this handler, so all state changes happen
 * in handleMessage on the given looper. An app-start message must be handled first: it resolves
 * and persists the device identifier and revID, reports them through the callback, and logs the
 * start-up events. After that, sessions log SESSION_START and a repeating pgr heartbeat until a
 * stop message cancels it. Device ID and revID are stored in SharedPreferences with an HMAC
 * checksum tied to the Android ID, and a stored value whose checksum does not match is ignored.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import csdk.gluads.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.Crypto;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.ShortBufferException;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Implementation of {@link IAnalytics}.
 * Work is serialized on the handler's looper.
 */
public class GluAnalytics extends Handler implements IAnalytics, IAnalyticsParametersGetter {
  private final YLogger mLog = YLoggerFactory.getLogger(getClass());

  /**
   * Delay between pgr heartbeat events while a session is running, 30 000 ms.
   */
  private static final long HEARTBEAT_PERIOD_MS = 30 * 1000;

  /**
   * Message codes dispatched in handleMessage; for MESSAGE_START_SESSION, arg1 holds
   * ARG1_APP_START or ARG1_APP_RESUME so a cold start can be told apart from a resume.
   */
  private static final int MESSAGE_START_SESSION = 10;
  private static final int ARG1_APP_START = 10;
  private static final int ARG1_APP_RESUME = 20;

  private static final int MESSAGE_STOP_SESSION = 20;
  private static final int MESSAGE_LOG_EVT_EVENT = 30;
  private static final int MESSAGE_LOG_MTU_EVENT = 40;
  private static final int MESSAGE_PPS_UPDATE_VALUE = 80;
  private static final int MESSAGE_HEARTBEAT = 60;
  private static final int MESSAGE_SET_REVID = 100;
  private static final int MESSAGE_DESTROY = 110;
  private static final int MESSAGE_LOG_GEO_EVENT = 120;
  private static final int MESSAGE_SET_USER_ID = 130;
  private static final int MESSAGE_LOG_CPU_EVENT = 140;

  // Preference keys and usage:
  // analyticsDeviceIdentifier stores the deviceID
  // analyticsDeviceIdentifierCheck stores a verification string for that deviceID
  private static final String SPKEY_DEVICE_ID = "analyticsDeviceIdentifier";
  /**
   * Holds the HMAC of the device ID plus the Android ID; a stored ID is read back only when this
   * still matches.
   */
  private static final String SPKEY_DEVICE_ID_CHECKSUM = "analyticsDeviceIdentifierCheck";

  /**
   * Launch time in seconds, written on every app start and reported as deviceLastLaunchTimestamp.
   */
  private static final String SPKEY_LAST_LAUNCH_TIMESTAMP = "lastLaunchTimestamp";

  /**
   * revID record: the value, its synced and disabled flags, and an HMAC over revID, synced and
   * Android ID.
   */
  private static final String SPKEY_REVID = "revID";
  private static final String SPKEY_REVID_SYNCED = "revidSynced";
  private static final String SPKEY_REVID_DISABLED = "revidDisabled";
  private static final String SPKEY_REVID_CHECKSUM = "revidChecksum";

  /**
   * Set once the apa event has been logged, so apa is sent only on the first start that finds this
   * key false or unreadable.
   */
  private static final String SPKEY_APP_INSTALLED = "appinstalled";

  /**
   * HMAC key string used for both the device-ID and the revID checksums.
   */
  private static final String PWD_CRYPTO_CHECKSUM = "appinstalled";

  /**
   * Written only on the looper during app start, but read by getAnalyticsDeviceIdentifier from any
   * thread; it is null until the first start message has been handled.
   */
  private final AtomicReference<String> mDeviceId;
  /**
   * Event type mapped to a flat key, value, key, value array of constant fields that
   * beginJsonEvent appends to every event of that type.
   */
  private final Map<String, String[]> mExtraFields;
  /**
   * Device fields from the runtime config, built once; app start copies it and adds the
   * advertising and Android IDs for the cpu event.
   */
  private final Map<String, Object> mPartialCpuData;


  private final URL mGeoLookUpUrl;
  private final SharedPreferences mSharedPrefs;
  private final IRecordStream mAnalyticsRecordStream;
  private final String mAnalyticsStreamName;
  private final Context mApplicationContext;
  private final String mAppName;
  private final String mEnvironment;
  private final IRecordStream mPPSRecordStream;
  private final String mPPSStreamName;
  private final String mPPSAppName;
  private final Map<String, Object> mRuntimeConfig;

  /**
   * Set by init before the start message is posted, so handler code that calls it after start sees
   * a non-null callback.
   */
  private IAnalyticsCallback mCallback;

  /**
   * Captured only when the app-start message is handled; resumes reuse these values for the
   * SESSION_START data.
   */
  private String mAndroidId;
  private String mGoogleAdvertisingId;
  private Boolean mAdTrackingLimited;

  /**
   * Current revID state, replaced as a whole object on the looper; null until app start has run
   * getRevID.
   */
  private RevIDInfo mut_revID;
  /**
   * Seeded from the runtime config key userIdentifier and later replaced by MESSAGE_SET_USER_ID.
   */
  private String mut_userId;

  /**
   * Builds the per-type extra fields and the base cpu data up front, so beginJsonEvent can run on
   * caller threads using only final fields. No identifiers are resolved here; that waits for init.
   */
  public GluAnalytics(Context context,
      Looper looper,
      String appName,
      String environment,
      String buildTag,
      Map<String, Object> runtimeConfig,
      URL geoLookUp,
      SharedPreferences sharedPrefs,
      IRecordStream analyticsRecordStream,
      String analyticsStreamName,
      IRecordStream ppsRecordStream,
      String ppsStreamName,
      String ppsApplicationName,
      String ppsMarketplace,
      String ppsEnvironment) {
    // Binds this handler to the looper, which becomes the single thread on which every unsync_
    // method and all mutable state is used.
    super(looper);
    YLoggers.ctor(mLog,
        context,
        looper,
        appName,
        environment,
        buildTag,
        runtimeConfig,
        geoLookUp,
        sharedPrefs,
        analyticsRecordStream,
        analyticsStreamName,
        ppsRecordStream,
        ppsStreamName,
        ppsApplicationName,
        ppsMarketplace,
        ppsEnvironment);
    mApplicationContext = context.getApplicationContext();
    mGeoLookUpUrl = geoLookUp;
    mDeviceId = new AtomicReference<>();
    mExtraFields = buildExtraFields(appName, environment, buildTag, ppsMarketplace, ppsEnvironment, runtimeConfig);
    mPartialCpuData = buildPartialCpuData(runtimeConfig);
    mSharedPrefs = sharedPrefs;
    mAnalyticsRecordStream = analyticsRecordStream;
    mAnalyticsStreamName = analyticsStreamName;
    mAppName = appName;
    mEnvironment = environment;
    mut_userId = ConfigUtil.getString(runtimeConfig, "userIdentifier");
    mPPSRecordStream = ppsRecordStream;
    mPPSStreamName = ppsStreamName;
    mPPSAppName = ppsApplicationName;
    mRuntimeConfig = CollectionUtil.shallowClone(runtimeConfig);
  }

  @Override
  public void init(IAnalyticsCallback callback) {
    mCallback = callback;
    // The start message carries ARG1_APP_START, which triggers identifier setup and the one-time
    // start events in handleMessage.
    sendMessage(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_START,  /*arg2*/0));
  }

  @Override
  public void destroy() {
    // Queued behind any pending messages, so earlier events are written before the callback's
    // onDestroy runs.
    sendMessage(obtainMessage(MESSAGE_DESTROY));
  }

  @Override
  public void onResume() {
    YLoggers.method(mLog);
    // Reuses the start-session path with ARG1_APP_RESUME, which logs SESSION_START and restarts
    // the heartbeat but skips identifier setup.
    sendMessage(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_RESUME,  /*arg2*/0));
  }

  @Override
  public void onPause() {
    YLoggers.method(mLog);
    // The handler logs SESSION_STOP, cancels the pending heartbeat and flushes both streams.
    sendEmptyMessage(MESSAGE_STOP_SESSION);
  }

  @Override
  @Deprecated
  public void stopSession() {
    // Always throws; sessions end only through onPause.
    throw new Error("Should not be called directly");
  }

  @Override
  public void logEvent(String name, String stringValue1, String altEventName, String stringValue2, Long value, Long level, Map<String, ?> jsonData) {
    // JSON is begun here on the caller thread, so its ts is the call time. Device ID, revID and
    // user ID are added later on the looper when the object is closed.
    JSONStringer json = beginJsonEvent("evt", name, stringValue1, altEventName, stringValue2, value, level, jsonData);
    sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, json));
  }

  @Override
  public void logCpuEvent(Map<String, ?> jsonData) {
    // The map is posted as is and turned into a cpu event only when handled.
    sendMessage(obtainMessage(MESSAGE_LOG_CPU_EVENT, jsonData));
  }

  @Override
  public void internal_updatePPSValue(String field, Object value, String type, String subOp) {
    internal_updatePSValue(field, value, type, subOp, "PPS");
  }

  @Override
  public void internal_updateDPSValue(String field, Object value, String type, String subOp) {
    internal_updatePSValue(field, value, type, subOp, "DPS");
  }

  @Override
  public void internal_setRevID(String revID, boolean disabled, boolean synced) {
    // Packs synced into arg1 and disabled into arg2 as 1 or 0, with the revID string as obj.
    sendMessage(obtainMessage(MESSAGE_SET_REVID, synced ? 1 : 0, disabled ? 1 : 0, revID));
  }

  @Override
  public void trackRevenueInUsd(double revenueUsd, String productKey, String productName, String paymentProvider, Map<String, ?> jsonData) {
    // Logged as an mtu event whose v field is the amount returned by Conversion.usdToCents; the
    // handler flushes right after writing it.
    JSONStringer json = beginJsonEvent("mtu", null, productKey, productName, paymentProvider, Conversion.usdToCents(revenueUsd), null, jsonData);
    sendMessage(obtainMessage(MESSAGE_LOG_MTU_EVENT, json));
  }

  @Override
  public void setUserIdentifier(String userIdentifier) {
    YLoggers.method(mLog, userIdentifier);
    sendMessage(obtainMessage(MESSAGE_SET_USER_ID, userIdentifier));
  }

  @Override
  public String getAnalyticsDeviceIdentifier() {
    // Returns null until the first app-start message has been processed.
    return mDeviceId.get();
  }

  @Override
  public String getAnalyticsApplicationName() {
    return mAppName;
  }

  @Override
  public String getAnalyticsEnvironment() {
    return mEnvironment;
  }

  @Override
  public void handleMessage(Message msg) {
    // Dispatch on message code; every branch runs on the looper, so the mut_ fields and stream
    // writes need no locking.
    if (msg.what == MESSAGE_START_SESSION) {
      boolean appStart = msg.arg1 == ARG1_APP_START;
      // only store current device identifiers on start and initialize uuid if necessary
      if (appStart) {
        // A null result leaves the advertising ID and limit flag at their previous values, which
        // are null on a first start.
        AnalyticsData.AdvertisingIdInfo adInfo = AnalyticsData.getAdvertisingIdInfo(mApplicationContext);
        if (adInfo != null) {
          mGoogleAdvertisingId = upperCase(adInfo.advertisingId);
          mAdTrackingLimited = adInfo.adTrackingLimited;
        }
        mAndroidId = upperCase(AnalyticsData.getAndroidId(mApplicationContext));
        // A fresh UUID is passed on every start but is used only when no stored, advertising or
        // Android ID is usable.
        DeviceIdInfo deviceIdInfo = getDeviceId(mSharedPrefs, mGoogleAdvertisingId, mAndroidId, UUID.randomUUID().toString());
        // getRevID needs the resolved device ID, because a new revID is derived from it.
        mut_revID = getRevID(mSharedPrefs, deviceIdInfo.deviceId, mAndroidId);
        mDeviceId.set(deviceIdInfo.deviceId);
        String revID = mut_revID != null ? mut_revID.revID : null;
        boolean synced = mut_revID != null ? mut_revID.synced : false;
        mLog.i("LIFECYCLE.INIT.ID",
            "s", deviceIdInfo.deviceId, "source", deviceIdInfo.source, "revid", revID, "synced", synced,
            "gaid", mGoogleAdvertisingId, "androidID", mAndroidId);
        // onInit runs before any start events are written, so the callback sees the identifiers
        // first.
        mCallback.onInit(deviceIdInfo.deviceId, deviceIdInfo.source, getRevSDKVersion(mApplicationContext));
        unsync_doAppStart();
        // Runs after unsync_doAppStart has stored the current launch time, so the
        // deviceLastLaunchTimestamp sent here is this launch's time.
        unsync_logDefaultSegmentationValues(mRuntimeConfig);
        mCallback.onUserIdChanged(mut_userId, revID);
      }
      // Both cold starts and resumes reach this point; the session data reuses identifiers
      // captured at the last app start.
      unsync_doLogEvent("evt", "SESSION_START", "APP", "SESSION_START", null, null, null,
          buildSessionStartData(mAndroidId, mGoogleAdvertisingId, mAdTrackingLimited));
      // Logs the first pgr at once and schedules the next one, starting the 30-second cycle.
      unsync_heartbeat();
    } else if (msg.what == MESSAGE_STOP_SESSION) {
      unsync_doStopSession();
      // Flushes both streams so stop-time events are not left buffered.
      unsync_flushNow();
    } else if (msg.what == MESSAGE_LOG_EVT_EVENT) {
      unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, (JSONStringer) msg.obj);
    } else if (msg.what == MESSAGE_PPS_UPDATE_VALUE) {
      unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, (JSONStringer) msg.obj);
      // PPS updates are flushed right away instead of waiting for the heartbeat flush.
      mPPSRecordStream.flush();
    } else if (msg.what == MESSAGE_LOG_MTU_EVENT) {
      unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, (JSONStringer) msg.obj);
      unsync_flushNow();
    } else if (msg.what == MESSAGE_HEARTBEAT) {
      unsync_heartbeat();
    } else if (msg.what == MESSAGE_SET_REVID) {
      String newRevID = (String) msg.obj;
      boolean synced = msg.arg1 != 0;
      boolean disabled = msg.arg2 != 0;
      // The previous state is kept so the disabled branch can carry over its value and the orphan
      // check can compare against it.
      RevIDInfo oldRevID = mut_revID;

      // Disabling ignores the incoming revID: the old value and synced flag are kept, with only
      // disabled set to true.
      if (disabled) {
        mut_revID = new RevIDInfo(oldRevID.revID, true, oldRevID.synced);
        writeRevID(mSharedPrefs, oldRevID.revID, true, oldRevID.synced, mAndroidId);
      } else if (!TextUtils.isEmpty(newRevID)) {
        mut_revID = new RevIDInfo(newRevID, false, synced);
        writeRevID(mSharedPrefs, newRevID, false, synced, mAndroidId);
        mLog.i("ID.REVID.SET", "revID", newRevID, "synced", synced);
        // Orphan case: a different, non-empty old revID that was never synced is replaced by a
        // synced one. For example, old "A" unsynced followed by new "B" synced logs ORPHAN_REVID
        // with revid A.
        if (oldRevID != null && !TextUtils.isEmpty(oldRevID.revID) &&
            !TextUtils.equals(newRevID, oldRevID.revID) &&
            !oldRevID.synced && synced) {
          mLog.i("ID.REVID.ORPHAN", "revID", newRevID, "oldRevID", oldRevID.revID);
          Map<String, String> data = Collections.singletonMap("revid", oldRevID.revID);
          unsync_doLogEvent("evt", null, "SDK", "ORPHAN_REVID", null, null, null, data);
          // Resends the segmentation values, which at this point carry the new revID.
          unsync_logDefaultSegmentationValues(mRuntimeConfig);
        }
      } else {
        // An empty revID with disabled false changes nothing and is only logged as a warning.
        YLoggers.warn(mLog, new IllegalArgumentException("revID can't be empty"), "ID.REVID");
      }
    } else if (msg.what == MESSAGE_DESTROY) {
      mCallback.onDestroy();
    } else if (msg.what == MESSAGE_LOG_GEO_EVENT) {
      Map<String, Object> r = (Map<String, Object>) msg.obj;
      // The geo event name is the country field from the lookup response, and the whole response
      // map, request and response times included, becomes json_data.
      unsync_doLogEvent("geo", (String) r.get("country"), "IP_LOOKUP", null, null, null, null, r);
      unsync_flushNow();
    } else if (msg.what == MESSAGE_SET_USER_ID) {
      String oldUserId = mut_userId;
      mut_userId = (String) msg.obj;
      // Callback and segmentation resend happen only on a real change; TextUtils.equals treats two
      // nulls as equal.
      if (!TextUtils.equals(mut_userId, oldUserId)) {
        String revID = mut_revID != null ? mut_revID.revID : null;
        mCallback.onUserIdChanged(mut_userId, revID);
        unsync_logDefaultSegmentationValues(mRuntimeConfig);
      }
    } else if (msg.what == MESSAGE_LOG_CPU_EVENT) {
      Map<String, ?> data = (Map<String, ?>) msg.obj;
      unsync_doLogEvent("cpu", null, "SDK", null, null, null, null, data);
      unsync_flushNow();
    } else {
      // Unrecognized codes are logged and reported through the callback and are otherwise dropped.
      mLog.e("ASYNC.MESSAGE.ERROR", "m", "Unknown message", "v", msg.what);
      Map<String, Object> data = CollectionUtil.createMap("m", "unknown message sent internally", "v", msg.what);
      mCallback.onError(data);
    }
  }

  /**
   * Given a map of k v pairs, flatten them into an array with alternating k v pairs, which is faster to iterate
   */
  private static String[] flatten(Map<String, String> map) {
    // Two slots per entry, in map iteration order. For example, {kt_v=1, env=prod} becomes [kt_v,
    // 1, env, prod].
    String[] ret = new String[map.size() * 2];
    int i = 0;
    for (Map.Entry<String, String> kv : map.entrySet()) {
      ret[i++] = kv.getKey();
      ret[i++] = kv.getValue();
    }
    return ret;
  }

  private static String upperCase(String str) {
    // Locale.ENGLISH keeps the result independent of the device locale; null stays null.
    return str != null ? str.toUpperCase(Locale.ENGLISH) : null;
  }

  /**
   * Priority: a stored ID that passes its checksum, then the advertising ID, then the Android ID,
   * then "UUID-" plus the given UUID. Any newly chosen value is upper-cased and persisted, and the
   * result records which source won.
   */
  private static DeviceIdInfo getDeviceId(SharedPreferences prefs, String googleAdvertisingId, String androidId, String uuid) {
    String cachedDeviceId = readAnalyticsDeviceIdentifier(prefs, androidId);
    DeviceIdInfo ret;
    if (!isEmptyDeviceId(cachedDeviceId)) {
      ret = new DeviceIdInfo(upperCase(cachedDeviceId), "sharedPreferences");
    } else {
      String s, source;
      if (!isEmptyDeviceId(googleAdvertisingId)) {
        s = googleAdvertisingId;
        source = "googleAdvertisingID";
      } else if (!isEmptyDeviceId(androidId)) {
        s = androidId;
        source = "androidID";
      } else if (!isEmptyDeviceId(uuid)) {
        s = "UUID-" + uuid;
        source = "uuid";
      } else {
        // With no usable source, the stored ID and its checksum are removed and a null ID with
        // source "none" is returned.
        s = null;
        source = "none";
      }
      String newS = upperCase(s);
      writeAnalyticsDeviceIdentifier(prefs, newS, androidId);
      ret = new DeviceIdInfo(newS, source);
    }
    return ret;
  }

  /**
   * Returns the stored revID if its checksum is valid. Otherwise it creates deviceId_seconds, for
   * example "ABC" at second 12345 gives "ABC_12345", stored as disabled and not synced.
   */
  private static RevIDInfo getRevID(SharedPreferences prefs, String deviceId, String androidId) {
    RevIDInfo cachedRevID = readRevID(prefs, androidId);
    if (cachedRevID == null || TextUtils.isEmpty(cachedRevID.revID)) {
      RevIDInfo newRevID = new RevIDInfo(String.format(Locale.ENGLISH, "%s_%d", deviceId, timestampSec()), true, false);
      writeRevID(prefs, newRevID.revID, newRevID.disabled, newRevID.synced, androidId);
      cachedRevID = newRevID;
    }
    return cachedRevID;
  }

  private static boolean isEmptyDeviceId(String deviceId) {
    // Strips every '-' and '0' and treats an empty remainder as unusable. For example, "00-000"
    // gives "" and counts as empty, while "A0-1" gives "A1" and does not.
    return deviceId == null || deviceId.replaceAll("[-0]", "").length() == 0;
  }

  private static String analyticsDeviceIdentifierVerifyString(String deviceID, String androidID) {
    // The Android ID is part of the checked string, so a change of Android ID makes the stored
    // checksum stop matching.
    return deviceID + (androidID == null ? "" : androidID);
  }

  /**
   * Read the last known device identifier from the shared preferences
   * @return the last known device identifier
   */
  private static String readAnalyticsDeviceIdentifier(SharedPreferences prefs, String androidId) {
    String deviceId = prefs.getString(SPKEY_DEVICE_ID, null);
    String checksum = prefs.getString(SPKEY_DEVICE_ID_CHECKSUM, null);
    // make sure we don't have any partial values
    if (deviceId == null || checksum == null) {
      // Both keys must be present; otherwise the method behaves as if nothing were stored.
      return null;
    }
    // make sure the stored value matches its checksum
    String verificationString = hmacSHA256(analyticsDeviceIdentifierVerifyString(deviceId, androidId), PWD_CRYPTO_CHECKSUM);
    // equalsIgnoreCase lets stored checksums match regardless of hex letter case.
    if (!verificationString.equalsIgnoreCase(checksum)) {
      return null;
    }
    return deviceId;
  }

  /**
   * Write the last known device identifier to the shared preferences
   * @param deviceId the deviceId to write to the shared preferences
   */
  private static void writeAnalyticsDeviceIdentifier(SharedPreferences prefs, String deviceId, String androidId) {
    SharedPreferences.Editor edit = prefs.edit();
    if (deviceId == null) {
      // clear out if the parameter is null
      edit.remove(SPKEY_DEVICE_ID)
          .remove(SPKEY_DEVICE_ID_CHECKSUM);
    } else {
      // generate verification string
      String verificationString = hmacSHA256(analyticsDeviceIdentifierVerifyString(deviceId, androidId), PWD_CRYPTO_CHECKSUM);
      edit.putString(SPKEY_DEVICE_ID, deviceId)
          .putString(SPKEY_DEVICE_ID_CHECKSUM, verificationString);
    }
    // apply() writes asynchronously; later reads through the same SharedPreferences instance see
    // the new values at once.
    edit.apply();
  }

  private static String revIDVerifyString(String revID, boolean synced, String androidID) {
    // For example, revID "abc", synced true and no Android ID give "abc-true-"; the disabled flag
    // is not part of this string.
    return String.format("%s-%s-%s", revID, synced, androidID == null ? "" : androidID);
  }

  private static RevIDInfo readRevID(SharedPreferences prefs, String androidId) {
    String revID = prefs.getString(SPKEY_REVID, null);
    boolean synced = prefs.getBoolean(SPKEY_REVID_SYNCED, false);
    // A missing disabled flag defaults to true, so a revID read without it is not attached to
    // events.
    boolean disabled = prefs.getBoolean(SPKEY_REVID_DISABLED, true);
    String checksum = prefs.getString(SPKEY_REVID_CHECKSUM, null);
    // make sure we don't have any partial values
    if (revID != null && checksum != null && hmacSHA256(revIDVerifyString(revID, synced, androidId), PWD_CRYPTO_CHECKSUM).equalsIgnoreCase(checksum)) {
      return new RevIDInfo(revID, disabled, synced);
    }
    return null;
  }

  private static void writeRevID(SharedPreferences prefs, String revID, boolean disabled, boolean synced, String androidId) {
    SharedPreferences.Editor edit = prefs.edit();
    if (revID == null) {
      edit.remove(SPKEY_REVID)
          .remove(SPKEY_REVID_CHECKSUM)
          .remove(SPKEY_REVID_SYNCED);
    } else {
      String verificationString = hmacSHA256(revIDVerifyString(revID, synced, androidId), PWD_CRYPTO_CHECKSUM);
      edit.putString(SPKEY_REVID, revID)
          .putBoolean(SPKEY_REVID_SYNCED, synced)
          .putBoolean(SPKEY_REVID_DISABLED, disabled)
          .putString(SPKEY_REVID_CHECKSUM, verificationString);
    }
    edit.apply();
  }

  private static String hmacSHA256(String input, String password) {
    // Both the key and the input are encoded as UTF-8 before HMAC-SHA256 is computed into a
    // 32-byte buffer.
    byte[] pass = password.getBytes(Charset.forName("UTF-8"));
    byte[] s = input.getBytes(Charset.forName("UTF-8"));
    byte[] ret = new byte[256 / 8];
    try {
      Crypto.hmacSHA256(s, 0, s.length, pass, ret, 0);
    } catch (InvalidKeyException | NoSuchAlgorithmException | ShortBufferException e) {
      // Crypto failures are rethrown through Common.propagate instead of being returned as an
      // empty checksum.
      throw Common.propagate(e);
    } finally {
      // The key and input byte copies are zeroed on every path, including the failure path.
      Arrays.fill(pass, (byte) 0);
      Arrays.fill(s, (byte) 0);
    }
    // The 32 digest bytes are printed by Common.printBytes and upper-cased, giving the checksum
    // string that is stored and compared.
    return upperCase(Common.printBytes(ret, 0, 256 / 8));
  }

  /**
   * Builds constant fields once. apa, evt, geo, mtu and pgr share the same array, cpu adds device
   * fields on top of a copy, and p_eng has its own set. This covers every event type that the
   * shown callers pass to beginJsonEvent.
   */
  private static Map<String, String[]> buildExtraFields(String appName, String environment, String buildTag, String ppsMarketplace, String ppsEnvironment, Map<String, Object> runtimeConfig) {
    Map<String, String> allEvents = CollectionUtil.createMap();
    CollectionUtil.putIfNotEmpty(allEvents, "kt_v", ConfigUtil.getString(runtimeConfig, "sdkVersion"));
    CollectionUtil.putIfNotEmpty(allEvents, "v_maj", ConfigUtil.getString(runtimeConfig, "applicationVersion"));
    CollectionUtil.putIfNotEmpty(allEvents, "v_min", buildTag);
    CollectionUtil.putIfNotEmpty(allEvents, "v_rev", ConfigUtil.getString(runtimeConfig, "applicationVersionCode"));
    CollectionUtil.putIfNotEmpty(allEvents, "game_name", appName);
    CollectionUtil.putIfNotEmpty(allEvents, "env", environment);

    Map<String, String[]> ret = CollectionUtil.createMap();

    String[] allEventTypes = new String[] {"apa", "evt", "geo", "mtu", "pgr"};
    String[] allEventExtras = flatten(allEvents);
    for (String type : allEventTypes) {
      // The same array instance is stored for all five types; it is only read afterward.
      ret.put(type, allEventExtras);
    }

    // A copy is used so the device keys os, d, m and c go only into cpu events.
    Map<String, String> cpu = CollectionUtil.shallowClone(allEvents);
    CollectionUtil.putIfNotEmpty(cpu, "os", ConfigUtil.getString(runtimeConfig, "osVersion"));
    CollectionUtil.putIfNotEmpty(cpu, "d", ConfigUtil.getString(runtimeConfig, "deviceModel"));
    CollectionUtil.putIfNotEmpty(cpu, "m", ConfigUtil.getString(runtimeConfig, "deviceManufacturer"));
    CollectionUtil.putIfNotEmpty(cpu, "c", ConfigUtil.getString(runtimeConfig, "carrierName"));
    ret.put("cpu", flatten(cpu));

    Map<String, String> pEng = CollectionUtil.createMap();
    CollectionUtil.putIfNotEmpty(pEng, "os", ppsMarketplace);
    CollectionUtil.putIfNotEmpty(pEng, "game_name", appName);
    CollectionUtil.putIfNotEmpty(pEng, "env", environment);
    CollectionUtil.putIfNotEmpty(pEng, "tu", ppsEnvironment);
    ret.put("p_eng", flatten(pEng));

    return ret;
  }

  /**
   * Collects device-level fields for the cpu event. tier appears only when deviceTier is set, and
   * the fallback fields tierfb, gpuv, gpur and cores appear only when deviceTierFallback is also
   * true.
   */
  private static Map<String, Object> buildPartialCpuData(Map<String, Object> runtimeConfig) {
    Map<String, Object> ret = CollectionUtil.createMap();
    CollectionUtil.putIfNotEmpty(ret, "p", ConfigUtil.getString(runtimeConfig, "deviceName"));

    Long deviceTier = ConfigUtil.getNullableLong(runtimeConfig, "deviceTier", /*dfl*/null);
    if (deviceTier != null) {
      ret.put("tier", deviceTier);
      if (ConfigUtil.getBoolean(runtimeConfig, "deviceTierFallback")) {
        // flag is stored as a number
        ret.put("tierfb", 1);
        CollectionUtil.putIfNotEmpty(ret, "gpuv", ConfigUtil.getString(runtimeConfig, "gpuDeviceVendor"));
        CollectionUtil.putIfNotEmpty(ret, "gpur", ConfigUtil.getString(runtimeConfig, "gpuDeviceName"));
        CollectionUtil.putIfNotNull(ret, "cores", ConfigUtil.getNullableLong(runtimeConfig, "cpuCoreCount", null));
      }
    }
    CollectionUtil.putIfNotEmpty(ret, "ln", ConfigUtil.getString(runtimeConfig, "localeLanguageCode"));
    List<Object> abis = ConfigUtil.getList(runtimeConfig, "supportedABIs");
    // ABIs are joined with commas, for example [arm64-v8a, x86] gives "arm64-v8a,x86". An empty
    // list gives an empty string, which is passed to putIfNotEmpty.
    if (abis != null) {
      StringBuilder sb = new StringBuilder();
      boolean first = true;
      for (Object abi : abis) {
        if (!first) {
          sb.append(",");
        }
        first = false;
        sb.append(abi.toString());
      }
      CollectionUtil.putIfNotEmpty(ret, "abi", sb.toString());
    }
    return ret;
  }

  private static Map<String, Object> buildSessionStartData(String androidId, String googleAdvertisingId, Boolean adTrackingLimited) {
    Map<String, Object> ret = CollectionUtil.createMap();
    CollectionUtil.putIfNotEmpty(ret, "idfa", googleAdvertisingId);
    CollectionUtil.putIfNotEmpty(ret, "android_id", androidId);
    // opt_out is added only when tracking is explicitly limited; null and false both leave it out.
    if (adTrackingLimited != null && adTrackingLimited) {
      ret.put("opt_out", 1);
    }
    return ret;
  }

  private static long timestampSec() {
    // Event timestamps are whole seconds since the epoch, truncated by integer division.
    return System.currentTimeMillis() / 1000L;
  }

  private void internal_updatePSValue(String field, Object value, String type, String subOp, String source) {
    // Non-null values are sent as their String.valueOf text, so numbers and strings are carried
    // the same way.
    String sVal = value != null ? String.valueOf(value) : null;
    // For an append, a scalar type is wrapped as a set. For example, "int" becomes "set<int>",
    // while "setX", "list…" or an empty type are left unchanged.
    String s = TextUtils.equals(subOp, "append") &&
        !TextUtils.isEmpty(type) &&
        !type.startsWith("set") && !type.startsWith("list") ?
        String.format("set<%s>", type) : type;
    try {
      // The p_eng fields are: n for the field name, st1 for the source (PPS or DPS), st2 for
      // UPDATE, st3 for the PPS app name, v for the value and l for the type.
      JSONStringer json = beginJsonEvent("p_eng", field, source, "UPDATE", mPPSAppName, sVal, s, null);
      CollectionUtil.putIfNotEmpty(json, "su", subOp);

      // Written to the PPS stream on the looper, where the handler also flushes that stream.
      sendMessage(obtainMessage(MESSAGE_PPS_UPDATE_VALUE, json));
    } catch (JSONException e) {
      throw Common.propagate(e);
    }
  }

  private void unsync_doUpdatePPSValue(String field, String val, String type, String subOp) {
    unsync_doUpdatePSValue(field, val, type, subOp, "PPS");
  }

  private void unsync_doUpdateDPSValue(String field, String val, String type, String subOp) {
    unsync_doUpdatePSValue(field, val, type, subOp, "DPS");
  }

  /**
   * Same record as internal_updatePSValue, but written directly; callers are already on the
   * looper. Type is used as given, without the append-to-set rewrite.
   */
  private void unsync_doUpdatePSValue(String field, String val, String type, String subOp, String source) {
    try {
      JSONStringer json = beginJsonEvent("p_eng", field, source, "UPDATE", mPPSAppName, val, type, null);
      CollectionUtil.putIfNotEmpty(json, "su", subOp);

      unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, json);
    } catch (JSONException e) {
      throw Common.propagate(e);
    }
  }

  private void unsync_doAppStart() {
    boolean appInstalled = false;
    try {
      // Reading is guarded because a non-boolean value under this key throws. In that case the
      // error is reported and the app counts as not installed, so apa is logged and the key is
      // overwritten with true.
      appInstalled = mSharedPrefs.getBoolean(SPKEY_APP_INSTALLED, false);
    } catch (RuntimeException e) {
      YLoggers.error(mLog, e, "LIFECYCLE.INIT", "m", "bad-boolean-property", "k", SPKEY_APP_INSTALLED);
      Map<String, Object> data = CollectionUtil.createMap("m", "bad boolean property appinstalled", "e", e);
      mCallback.onError(data);
    }
    if (!appInstalled) {
      unsync_doLogEvent("apa", null, null, null, null, null, null, null);
      mSharedPrefs.edit().putBoolean(SPKEY_APP_INSTALLED, true).apply();
    }

    // A copy is used so adding the advertising and Android IDs leaves the shared base cpu data
    // unchanged.
    Map<String, Object> deviceData = CollectionUtil.shallowClone(mPartialCpuData);
    CollectionUtil.putIfNotEmpty(deviceData, "idfa", mGoogleAdvertisingId);
    CollectionUtil.putIfNotEmpty(deviceData, "android_id", mAndroidId);
    unsync_doLogEvent("cpu", null, null, null, null, null, null, deviceData);

    unsync_doLogEvent("evt", "APP_START", "APP", "APP_START", null, null, null, null);
    // The lookup runs on its own thread; its result returns to this looper as a geo message.
    logGeoInfoAsync(mGeoLookUpUrl);

    // Stored after the start events, so the value read later in this same start is the current
    // launch's time.
    unsync_cacheLaunchTime();
  }

  private void unsync_doStopSession() {
    // Always log SESSION_STOP
    unsync_doLogEvent("evt", "SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);
    // Cancelling the pending heartbeat stops pgr events until the next start message.
    removeMessages(MESSAGE_HEARTBEAT);
  }

  /**
   * Opens a JSON object with ts and the non-empty common fields. String v and l are skipped when
   * empty, other types when null. The object is left open, and unsync_endJsonEvent must close it
   * exactly once. The extra fields are found by type, so a type with no entry in mExtraFields
   * would fail here.
   */
  private JSONStringer beginJsonEvent(String type, String name, String st1, String st2, String st3, Object v, Object l, Map<String, ?> data) {
    try {
      long ts = timestampSec();
      JSONStringer ret = new JSONStringer()
          .object()
          .key("ts").value(ts);
      CollectionUtil.putIfNotEmpty(ret, "event_type", type);
      CollectionUtil.putIfNotEmpty(ret, "n", name);
      CollectionUtil.putIfNotEmpty(ret, "st1", st1);
      CollectionUtil.putIfNotEmpty(ret, "st2", st2);
      CollectionUtil.putIfNotEmpty(ret, "st3", st3);
      if (v instanceof String) {
        CollectionUtil.putIfNotEmpty(ret, "v", (String) v);
      } else {
        CollectionUtil.putIfNotNull(ret, "v", v);
      }
      if (l instanceof String) {
        CollectionUtil.putIfNotEmpty(ret, "l", (String) l);
      } else {
        CollectionUtil.putIfNotNull(ret, "l", l);
      }
      if (data != null && !CollectionUtil.isEmpty(data)) {
        ret.key("json_data");
        CollectionUtil.writeSanitizedMap(ret, data);
      }
      // The appended keys come from the constant table built by buildExtraFields in the
      // constructor.
      String[] extra = mExtraFields.get(type);
      for (int i = 0, len = extra.length; i < len; i += 2) {
        ret.key(extra[i]).value(extra[i + 1]);
      }
      return ret;
    } catch (JSONException e) {
      throw Common.propagate(e);
    }
  }

  private void unsync_endJsonEvent(JSONStringer json) throws JSONException {
    // Reads the field into a local once, so the disabled check and the value come from the same
    // RevIDInfo.
    RevIDInfo revID = mut_revID;
    CollectionUtil.putIfNotEmpty(json, "s", getAnalyticsDeviceIdentifier());
    // A disabled revID, including a newly generated one, is left out of events.
    if (revID != null && !revID.disabled) {
      CollectionUtil.putIfNotEmpty(json, "revid", revID.revID);
    }
    CollectionUtil.putIfNotEmpty(json, "uid", mut_userId);
    json.endObject();
  }

  private void unsync_endJsonEventAndLog(IRecordStream recordStream, String streamName, JSONStringer json) {
    String jsonString;
    try {
      unsync_endJsonEvent(json);
      jsonString = json.toString();
    } catch (JSONException e) {
      throw Common.propagate(e);
    }
    // The object is closed and serialized before saving, so each record written is one complete
    // JSON object.
    recordStream.saveRecord(streamName, jsonString);
  }

  /**
   * Log an analytics event, contains all values
   * @param type the analytics event type:
   * apa an initial event at application startup.
   * evt an event triggered by the application.
   * cpu information about the current player device
   * geo geographic information about the current player
   * mtu a purchase
   * pgr a ping if the player is still in the app or is idle
   * @param name the head field name
   * @param st1 event specific string field
   * @param st2 event specific string field
   * @param st3 event specific string field
   * @param v the event [amount]. Event specific amount field.
   * @param l the player progress [level].
   * @param data custom map of user-defined values associated with this event.
   */
  private void unsync_doLogEvent(String type, String name, String st1, String st2, String st3, Long v, Long l, Map<String, ?> data) {
    // Ts and the type's extra fields are added at handling time, because this runs on the looper.
    JSONStringer json = beginJsonEvent(type, name, st1, st2, st3, v, l, data);
    unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, json);
  }

  private void logGeoInfoAsync(final URL url) {
    // A new thread is started for each call, so the blocking HTTP read stays off the looper.
    new Thread() {
      @Override
      public void run() {
        YLoggers.beginAsync(mLog, "GEO_LOOKUP", "url", url);
        try {
          long geoEventReqTime = System.currentTimeMillis();
          HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
          InputStream in = null;
          String response;
          long geoEventRespTime;
          try {
            in = new BufferedInputStream(urlConnection.getInputStream());
            response = IOUtils.toString(in);
            geoEventRespTime = System.currentTimeMillis();
          } finally {
            if (in != null) {
              in.close();
            }
            urlConnection.disconnect();
          }
          YLoggers.endAsync(mLog, "GEO_LOOKUP", "url", url);
          // Request and response times are wall-clock milliseconds, added to the parsed response
          // before it is posted back.
          Map<String, Object> r = CollectionUtil.parseJsonObject(response);
          r.put("req_ts", geoEventReqTime);
          r.put("resp_ts", geoEventRespTime);
          sendMessage(obtainMessage(MESSAGE_LOG_GEO_EVENT, r));
        } catch (JSONException | IOException | RuntimeException e) {
          // JSON, IO and runtime failures are reported through the callback from this worker
          // thread, and no geo event is logged.
          YLoggers.failAsync(mLog, e, "GEO_LOOKUP", "url", url);
          Map<String, Object> data = CollectionUtil.createMap("m", "failed to get geo information", "e", e);
          mCallback.onError(data);
        }
      }
    }.start();
  }

  private void unsync_scheduleHeartbeat() {
    // Any pending heartbeat is removed first, so at most one delayed heartbeat is queued even when
    // sessions restart.
    removeMessages(MESSAGE_HEARTBEAT);
    sendEmptyMessageDelayed(MESSAGE_HEARTBEAT, HEARTBEAT_PERIOD_MS);
  }

  private void unsync_heartbeat() {
    // The pgr event is written before the next one is scheduled, and both streams are flushed so
    // buffered events go out every 30 seconds.
    unsync_doLogEvent("pgr", null, null, null, null, null, null, null);
    unsync_scheduleHeartbeat();
    unsync_flushNow();
  }

  private void unsync_flushNow() {
    mPPSRecordStream.flush();
    mAnalyticsRecordStream.flush();
  }

  /**
   * Sends device, app-version, install-time and last-launch profile values. Install time uses the
   * insert operation while the others upsert, then the PPS stream is flushed.
   */
  private void unsync_logDefaultSegmentationValues(Map<String, Object> runtimeConfig) {
    unsync_doUpdateDPSValue("deviceMake", ConfigUtil.getString(runtimeConfig, "deviceManufacturer"), "string", "upsert");
    unsync_doUpdateDPSValue("deviceModel", ConfigUtil.getString(runtimeConfig, "deviceModel"), "string", "upsert");
    unsync_doUpdateDPSValue("deviceOS", ConfigUtil.getString(runtimeConfig, "osVersion"), "string", "upsert");
    unsync_doUpdateDPSValue("deviceCarrier", ConfigUtil.getString(runtimeConfig, "carrierName"), "string", "upsert");
    unsync_doUpdateDPSValue("deviceAppVersion", ConfigUtil.getString(runtimeConfig, "applicationVersion"), "version", "upsert");
    unsync_doUpdatePPSValue("AppVersion", ConfigUtil.getString(runtimeConfig, "applicationVersion"), "version", "upsert");

    // Fetch package install time (seconds)
    Long deviceInstallTimestamp = getFirstInstallTime();
    // Install time is sent only when the package lookup succeeded.
    if (deviceInstallTimestamp != null) {
      unsync_doUpdateDPSValue("deviceInstallTimestamp", String.valueOf(deviceInstallTimestamp), "timestamp", "insert");
    }

    // Fetch last known launch time (seconds)
    Long deviceLastLaunchTimestamp = unsync_getLastLaunchTime();
    if (deviceLastLaunchTimestamp != null) {
      unsync_doUpdateDPSValue("deviceLastLaunchTimestamp", String.valueOf(deviceLastLaunchTimestamp), "timestamp", "upsert");
    }
    mPPSRecordStream.flush();
  }

  private Long getFirstInstallTime() {
    Long l = null;
    String packageName = mApplicationContext.getPackageName();
    try {
      PackageInfo packageInfo = mApplicationContext.getPackageManager().getPackageInfo(packageName, 0);
      // Convert time to seconds
      l = packageInfo.firstInstallTime / 1000L;
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return l;
  }

  private Long unsync_getLastLaunchTime() {
    Long lastLaunchTime = null;
    // The contains check lets a missing key return null instead of the default 0.
    if (mSharedPrefs.contains(SPKEY_LAST_LAUNCH_TIMESTAMP)) {
      lastLaunchTime = mSharedPrefs.getLong(SPKEY_LAST_LAUNCH_TIMESTAMP, 0);
    }
    return lastLaunchTime;
  }

  private void unsync_cacheLaunchTime() {
    long timestamp = timestampSec();
    mSharedPrefs.edit().putLong(SPKEY_LAST_LAUNCH_TIMESTAMP, timestamp).apply();
  }

  private String getRevSDKVersion(Context context) {
    String s = "";
    // Reads revSDKVersion from the revsdk.properties asset. It returns "" if the asset cannot be
    // read, and null if the file lacks that property.
    try (InputStream in = context.getAssets().open("revsdk.properties")) {
      Properties props = new Properties();
      props.load(in);
      s = props.getProperty("revSDKVersion");
    } catch (IOException ignored) {
    }
    return s;
  }

  /**
   * Immutable revID state. Changes build a new instance, so a reader holding one instance sees a
   * consistent set of flags.
   */
  private static class RevIDInfo {
    public final String revID;
    public final boolean disabled;
    public final boolean synced;

    public RevIDInfo(String revID, boolean disabled, boolean synced) {
      this.revID = revID;
      this.disabled = disabled;
      this.synced = synced;
    }
  }

  /**
   * Pairs the resolved device ID with the name of the source it came from, for logging and onInit.
   */
  private static class DeviceIdInfo {
    public final String deviceId;
    public final String source;

    public DeviceIdInfo(String deviceId, String source) {
      this.deviceId = deviceId;
      this.source = source;
    }
  }
}
