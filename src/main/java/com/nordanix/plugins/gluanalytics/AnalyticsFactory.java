/*
 * Builds an Analytics object from either a JSON config string or a property map plus numbered data
 * values. Both inputs become one nested config map and one runtime data map, which go to a single
 * private builder. When analytics is disabled, that builder returns an inert Analytics. Otherwise
 * it assembles the IAnalytics back ends, a parameters getter and an event bus, subscribes the
 * result to a GluEventBus and calls init. The main back end is a GluAnalytics wired to two Kinesis
 * record streams, one for analytics and one for PPS, each with its own directory and a static
 * Looper shared by every factory instance.
 */
package com.nordanix.plugins.gluanalytics;

import static com.nordanix.plugins.gluanalytics.util.CollectionUtil.createMap;
import static com.nordanix.plugins.gluanalytics.util.CollectionUtil.parseJsonObject;
import static com.nordanix.plugins.gluanalytics.util.CollectionUtil.putAll;
import static com.nordanix.plugins.gluanalytics.util.Common.createLooper;
import static com.nordanix.plugins.gluanalytics.util.Common.emptyToNull;
import static com.nordanix.plugins.gluanalytics.util.Common.propagate;
import static com.nordanix.plugins.gluanalytics.util.Common.require;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.eventbus.GluAnalyticsEventHandler;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import csdk.gluads.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.DummyEventBus;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

/**
 * A class to create an instance of Analytics.
 * <p/>
 * Usage example
 * <pre>{@code
 * AnalyticsFactory factory = new AnalyticsFactory(context);
 * Analytics analytics = factory.createAnalytics(jsonConfig, runtimeConfig);
 * }</pre>
 * <p/>
 * There are two APIs, one that takes JSON-string and another that takes
 * individual arguments.
 * <p/>
 * See {@link #createAnalytics(String, Map)}.
 */
public class AnalyticsFactory {
  /**
   * Getter used when analytics is disabled or when the main back end does not implement
   * IAnalyticsParametersGetter; every value it reports is null.
   */
  private static class DummyAnalyticsParametersGetters implements IAnalyticsParametersGetter {
    @Override
    public String getAnalyticsDeviceIdentifier() {
      return null;
    }

    @Override
    public String getAnalyticsApplicationName() {
      return null;
    }

    @Override
    public String getAnalyticsEnvironment() {
      return null;
    }
  }

  /**
   * Created once when the class loads and shared by every factory and every Analytics it builds;
   * the analytics record stream and GluAnalytics both run on this looper, while PPS records use
   * the second one. The random UUID keeps the thread names distinct.
   */
  private static final Looper sSharedLooper = createLooper("glu-analytics-" + UUID.randomUUID());

  // Separate thread for the PPS record stream.
  private static final Looper sSharedLooperPps = createLooper("glu-analytics-pps-" + UUID.randomUUID());

  private final YLogger mLog = YLoggerFactory.getLogger(getClass());

  private final Context mApplicationContext;

  public AnalyticsFactory(Context context) {
    require(context != null, "context == null");
    // Only the application context is kept, so the factory and the objects it creates hold no
    // reference to a shorter-lived context such as an Activity.
    mApplicationContext = context.getApplicationContext();

    YLoggers.sdkVersion(mLog, "GluAnalytics", "3.7.0-c116704");
  }

  /**
   * Creates an instance of Analytics.
   *
   * @param jsonConfig The JSON settings used initialize Analytics.
   * <p/>
   * Example JSON:
   * <pre>{@code
   * {
   *   "csdk": {
   *     "gluAnalytics": {
   *       "gluAnalytics": {
   *         "applicationName": "Test Product",
   *         "environment": "PROD|QA",
   *         "sharedPreferencesName": "glu-analytics"
   *       },
   *       "amazonAws": {
   *         "cognito": {
   *           "accountId": "YOUR_AWS_ACCOUNT_ID",
   *           "identityPoolId": "us-east-1:YOUR_IDENTITY_POOL_ID",
   *           "unauthRoleArn": "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/Cognito...",
   *           "authRoleArn": null,
   *           "region": "us-east-1"
   *         },
   *         "kinesis": {
   *           "streamName": "test_stream",
   *           "directory": "glukinesis"
   *         }
   *       },
   *       "geolocation": {
   *          "lookupUrl": "https://geo.analytics.example/geoservice/v1/location"
   *       },
   *       "sharedPreferencesAnalytics": {
   *         "enabled": false
   *       }
   *     },
   *     "disabled": {
   *       "gluAnalytics": false
   *     }
   *   }
   * }
   *}</pre>
   * @param runtimeConfig Runtime values merged over the default analytics data.
   */
  public Analytics createAnalytics(
      @NonNull String jsonConfig, @Nullable Map<String, Object> runtimeConfig) {
    require(jsonConfig != null, "jsonConfig can't be null.");
    Map<String, Object> config;
    try {
      // A parse error is rethrown through propagate; since this method declares no checked
      // exception, callers get an unchecked throwable instead of JSONException.
      config = parseJsonObject(jsonConfig);
    } catch (JSONException e) {
      throw propagate(e);
    }

    return createAnalytics(config, runtimeConfig);
  }

  /**
   * Creates an instance of Analytics.
   * <p/>
   * This method is equivalent to {@link #createAnalytics(String, Map)} but
   * it takes individual parameters instead of a JSON-string.
   */
  public Analytics createAnalytics(
      Map<String, String> properties, boolean debug, Map<Integer, String> data) {
    // Both builders read data: key 150 becomes build.buildTag in the config, and the keys listed
    // in dataConversionMapping become typed runtime values.
    Map<String, Object> config = buildConfig(properties, debug, data);
    Map<String, Object> runtimeConfig = buildRuntimeConfig(data);
    return createAnalytics(config, runtimeConfig);
  }

  // #################################################################
  // ## Keep this method private                                    ##
  // ## Use createAnalytics(String, Map) instead.                   ##
  // #################################################################
  private Analytics createAnalytics(
      @NonNull Map<String, Object> config, @Nullable Map<String, Object> runtimeConfig) {
    Analytics ret;

    // The path is "disabled" directly under "csdk", matching the javadoc example and the map that
    // buildConfig produces.
    boolean disabled = ConfigUtil.getBoolean(config, "csdk.disabled.gluAnalytics");
    if (disabled) {
      // Disabled case: no back ends, a null event bus and a no-op callback; AnalyticsData defaults
      // are never built and no event bus subscription is made.
      ret = new Analytics(
          Collections.<IAnalytics>emptyList(), new DummyAnalyticsParametersGetters(), null);
      // Init with a Dummy callback.
      ret.init(new IAnalyticsCallback() {
        @Override
        public void onInit(String deviceId, String source, String revSDKVersion) {}

        @Override
        public void onDestroy() {}

        @Override
        public void onUserIdChanged(String uid, String revID) {}

        @Override
        public void onError(Map<String, Object> data) {}
      });
    } else {
      // When true, the handler subscribes to DISCONNECTED instead of SHARED; buildConfig never
      // sets this key, so the properties API gets the explicit false default.
      boolean eventBusDisabled =
          ConfigUtil.getBoolean(config, "csdk.gluAnalytics.disabled.eventBus", false);
      GluEventBus gluEventBus = eventBusDisabled ?
          GluEventBus.DISCONNECTED : GluEventBus.SHARED;

      // Defaults are built first and runtimeConfig is copied over them, so a caller value under
      // the same key replaces the default.
      Map<String, Object> mergedRuntimeConfig = AnalyticsData.buildDefault(mApplicationContext);
      putAll(mergedRuntimeConfig, runtimeConfig);

      List<IAnalytics> analyticsImpls = new ArrayList<>();

      // GluAnalytics is always the first entry, followed by the optional
      // SharedPreferencesAnalytics. Any configuration error thrown here aborts creation before any
      // other back end or bus is set up.
      IAnalytics gluAnalytics = createGluAnalyticsImpl(config, mergedRuntimeConfig);
      analyticsImpls.add(gluAnalytics);

      boolean sharedAnalyticsEnabled = ConfigUtil.getBoolean(
          config, "csdk.gluAnalytics.sharedPreferencesAnalytics.enabled");
      if (sharedAnalyticsEnabled) {
        // Uses the fixed "glushared" file, separate from the sharedPreferencesName file handed to
        // GluAnalytics.
        SharedPreferences prefs =
            mApplicationContext.getSharedPreferences("glushared", Context.MODE_PRIVATE);
        IAnalytics sharedAnalytics = new SharedPreferencesAnalytics(mApplicationContext, prefs);
        analyticsImpls.add(sharedAnalytics);
      }

      IAnalyticsParametersGetter dataGetter;
      if (gluAnalytics instanceof IAnalyticsParametersGetter) {
        dataGetter = (IAnalyticsParametersGetter) gluAnalytics;
      } else {
        dataGetter = new DummyAnalyticsParametersGetters();
      }

      // A LocalBroadcastManager-backed bus when supported, otherwise the shared DummyEventBus.
      EventBus bus = LocalBroadcastManagerEventBus.isSupported() ?
          LocalBroadcastManagerEventBus.getInstance(mApplicationContext) : DummyEventBus.INSTANCE;
      ret = new Analytics(analyticsImpls, dataGetter, bus);

      // The handler is subscribed for GLOBAL_TOKEN before init and is then passed as the init
      // callback. Bus events therefore reach this Analytics, and its init, destroy, user-id and
      // error callbacks go back to the handler.
      GluAnalyticsEventHandler eh =
          GluAnalyticsEventHandler.subscribe(gluEventBus, GluEventBus.GLOBAL_TOKEN, ret);
      ret.init(eh);
    }

    return ret;
  }

  private IAnalytics createGluAnalyticsImpl(
      Map<String, Object> config, Map<String, Object> runtimeConfig) {
    // Most keys below are relative to csdk.gluAnalytics; build.development, build.buildTag and
    // csdk.gluAnalytics.disabled.playerProfileService are read from the full config.
    Map<String, Object> gaConfig = ConfigUtil.getMap(config, "csdk.gluAnalytics");

    String appName = ConfigUtil.getString(gaConfig, "gluAnalytics.applicationName");
    require(!TextUtils.isEmpty(appName), "GluAnalytics applicationName can't be empty.");

    AwsProperties awsProps = new AwsProperties(
        ConfigUtil.getString(gaConfig, "amazonAws.cognito.accountId", "YOUR_AWS_ACCOUNT_ID"),
        ConfigUtil.getString(gaConfig, "amazonAws.cognito.identityPoolId", "us-east-1:YOUR_IDENTITY_POOL_ID"),
        ConfigUtil.getString(gaConfig, "amazonAws.cognito.unauthRoleArn",
            "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/Cognito_kinesisandroidpoolAuth_DefaultRole"),
        ConfigUtil.getString(gaConfig, "amazonAws.cognito.authRoleArn", null),
        ConfigUtil.getString(gaConfig, "amazonAws.cognito.region", "us-east-1"));

    // authRoleArn is left out of this check and may be null.
    require(!TextUtils.isEmpty(awsProps.accountId) &&
            !TextUtils.isEmpty(awsProps.identityPoolId) &&
            !TextUtils.isEmpty(awsProps.unauthenticatedRoleArn) &&
            !TextUtils.isEmpty(awsProps.region),
        "Some AWS properties are missing");

    boolean development = ConfigUtil.getBoolean(config, "build.development");
    // The environment default follows build.development: true gives "QA", false gives "PROD". An
    // explicit gluAnalytics.environment value takes precedence.
    String defEnv = development ?
        "QA" : "PROD";
    String env = ConfigUtil.getString(gaConfig, "gluAnalytics.environment", defEnv);


    String defaultAnalyticsStreamName;
    String defaultPPSStreamName;
    // Matching is exact and case-sensitive: "PROD" selects the prod stream names and "QA" the qa
    // ones, while "prod" or "STAGE" throws. These names apply only where no stream name is
    // configured.
    if (TextUtils.equals(env, "PROD")) {
      defaultAnalyticsStreamName = "glu_mobile_kinesis_prod";
      defaultPPSStreamName = "revtech_pps_update_prod";
    } else if (TextUtils.equals(env, "QA")) {
      defaultAnalyticsStreamName = "glu_mobile_kinesis_qa";
      defaultPPSStreamName = "revtech_pps_update_qa";
    } else {
      throw new IllegalArgumentException("unsupported environment: " + env);
    }

    String geoLookup = ConfigUtil.getString(
        gaConfig, "geolocation.lookupUrl", "https://geo.analytics.example/geoservice/v1/location");
    String analyticsStreamName = ConfigUtil.getString(
        gaConfig, "amazonAws.kinesis.streamName", defaultAnalyticsStreamName);
    String sharedPrefsName = ConfigUtil.getString(
        gaConfig, "gluAnalytics.sharedPreferencesName", "glu-analytics");

    String kinesisDirectory = ConfigUtil.getString(
        gaConfig, "amazonAws.kinesis.directory", "glukinesis");

    String ppsStreamName = ConfigUtil.getString(
        gaConfig, "playerProfileService.kinesisStreamName", defaultPPSStreamName);
    String ppsApplicationName = ConfigUtil.getString(
        gaConfig, "playerProfileService.applicationId", null);
    String ppsMarketplace = ConfigUtil.getString(
        gaConfig, "playerProfileService.marketplace", "GooglePlay");
    String ppsKinesisDirectory = ConfigUtil.getString(
        gaConfig, "playerProfileService.kinesisDirectory", "glukinesis-pps");
    // The PPS environment has its own "PROD" default, independent of env, so a QA analytics setup
    // still passes "PROD" here unless it is configured.
    String ppsEnvironment = ConfigUtil.getString(
        gaConfig, "playerProfileService.environment", "PROD");
    String buildTag = ConfigUtil.getString(config, "build.buildTag");

    URL geoLookupUrl;
    try {
      // A malformed URL is rethrown as IllegalArgumentException with the original cause, before
      // any record stream exists.
      geoLookupUrl = new URL(geoLookup);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Failed to parse geo url", e);
    }

    // The two streams must not share a directory. The defaults "glukinesis" and "glukinesis-pps"
    // pass; configuring both as "glukinesis" throws before either stream is created.
    require(!TextUtils.equals(kinesisDirectory, ppsKinesisDirectory),
        "Kinesis directories must be different");

    // Create record stream for analytics data etc...
    IRecordStream analyticsRecordStream = KinesisRecorderStream.create(
        mApplicationContext, "analytics", sSharedLooper, awsProps, kinesisDirectory);

    // Create record stream for PPS
    IRecordStream ppsRecordStream = KinesisRecorderStream.create(
        mApplicationContext, "pps", sSharedLooperPps, awsProps, ppsKinesisDirectory);

    boolean ppsDisabled = ConfigUtil.getBoolean(
        config, "csdk.gluAnalytics.disabled.playerProfileService", false);
    // The PPS stream is swapped for a DummyRecorderStream when PPS is disabled or has no
    // application id. The maps from buildConfig hold no playerProfileService.applicationId, so the
    // properties API falls back to the null default and takes this branch.
    if (ppsDisabled || TextUtils.isEmpty(ppsApplicationName)) {
      ppsRecordStream = new DummyRecorderStream();
    }

    // The same sSharedLooper as the analytics stream is passed, so GluAnalytics and that stream
    // share one thread.
    return new GluAnalytics(
        mApplicationContext,
        sSharedLooper,
        appName,
        env,
        buildTag,
        runtimeConfig,
        geoLookupUrl,
        mApplicationContext.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE),
        analyticsRecordStream,
        analyticsStreamName,
        ppsRecordStream,
        ppsStreamName,
        ppsApplicationName,
        ppsMarketplace,
        ppsEnvironment);
  }

  // #################################################################
  // ## Helpers for the properties-based API.                       ##
  // #################################################################
  private static class DataConversionMap {
    /**
     * dataId is the key looked up in the caller's data map, runtimePath the key written to the
     * runtime config, and type selects the conversion in buildRuntimeConfig.
     */
    public final int dataId;
    public final String runtimePath;
    public final Class type;

    public DataConversionMap(int dataId, String runtimePath, Class type) {
      this.dataId = dataId;
      this.runtimePath = runtimePath;
      this.type = type;
    }
  }

  private static String getProperty(Map<String, String> properties, String key) {
    // Values are trimmed before emptyToNull, so " QA " yields "QA", and a missing key yields null.
    String val = properties.get(key);
    return val != null ? emptyToNull(val.trim()) : null;
  }

  private static boolean getBooleanProperty(Map<String, String> properties, String key) {
    // Missing key means false.
    return getBooleanProperty(properties, key, false);
  }

  private static boolean getBooleanProperty(
      Map<String, String> properties, String key, boolean defaultValue) {
    String val = getProperty(properties, key);
    // Boolean.parseBoolean ignores case and accepts only "true": "TRUE" gives true, while "1" or
    // "yes" give false. The default applies only when getProperty returns null.
    return val != null ? Boolean.parseBoolean(val) : defaultValue;
  }

  private static Map<String, Object> buildConfig(
      @NonNull Map<String, String> properties, boolean debug, @NonNull Map<Integer, String> data) {
    // The nested layout mirrors the JSON config read by createAnalytics. The debug flag feeds both
    // build.development and gluAnalytics.debug.all. GLUANALYTICS_ENABLED is inverted into
    // disabled.gluAnalytics, so a missing property leaves analytics enabled and "false" disables
    // it.
    return createMap(
        "build",
        createMap("development", debug, "buildTag", data.get(150)),
        "csdk",
        createMap(
            "gluAnalytics",
            createMap(
                "debug",
                createMap("all", debug),
                "gluAnalytics",
                createMap(
                    "applicationName", getProperty(properties, "GLUANALYTICS_APP_NAME"),
                    "environment", getProperty(properties, "GLUANALYTICS_ENVIRONMENT"),
                    "sharedPreferencesName", getProperty(properties, "GLUANALYTICS_SHAREDPREFS_NAME")),
                "amazonAws",
                createMap(
                    "cognito",
                    createMap(
                        "accountId", getProperty(properties, "AWS_ACCOUNT_ID"),
                        "identityPoolId", getProperty(properties, "AWS_IDENTITY_POOL_ID"),
                        "unauthRoleArn", getProperty(properties, "AWS_UNAUTH_ROLE_ARN"),
                        "authRoleArn", getProperty(properties, "AWS_AUTH_ROLE_ARN"),
                        "region", getProperty(properties, "AWS_REGION")),
                    "kinesis",
                    createMap(
                        "streamName", getProperty(properties, "GLUANALYTICS_STREAM_NAME"),
                        "directory", getProperty(properties, "GLUANALYTICS_KINESIS_DIR"))),
                "geolocation", createMap("lookupUrl", getProperty(properties, "GEOLOCATION_LOOKUP_URL")),
                "sharedPreferencesAnalytics", createMap("enabled", getBooleanProperty(properties, "SHARED_PREFERENCES_ANALYTICS_ENABLED"))),
            "disabled",
            createMap("gluAnalytics", !getBooleanProperty(properties, "GLUANALYTICS_ENABLED", true)))
    );
  }

  private static Map<String, Object> buildRuntimeConfig(@NonNull Map<Integer, String> data) {
    Map<String, Object> ret = createMap();

    // Example: data {160:"3", 170:"1", 999:"x"} gives {deviceTier: 3L, deviceTierFallback: true}.
    // Key 999 has no mapping and is ignored, and mapped keys that are absent are skipped.
    for (DataConversionMap dcm : dataConversionMapping()) {
      String val = data.get(dcm.dataId);
      if (val == null) continue;

      Object o;
      if (dcm.type == String.class) {
        o = val;
      } else if (dcm.type == Boolean.class) {
        o = booleanData(val);
      } else if (dcm.type == Long.class) {
        // A non-numeric value such as "high" makes Long.parseLong throw NumberFormatException,
        // which aborts the whole build.
        o = Long.parseLong(val);
      } else {
        // Unreachable while the mapping uses only String, Boolean and Long; a mapping entry with
        // any other type fails here.
        throw new Error("Unsupported DataConversionMap type: " + dcm.type + ".");
      }

      ret.put(dcm.runtimePath, o);
    }

    return ret;
  }

  private static Collection<DataConversionMap> dataConversionMapping() {
    // A new list is built on each call; entries are processed in this order.
    return Arrays.asList(
        new DataConversionMap(160, "deviceTier", Long.class),
        new DataConversionMap(170, "deviceTierFallback", Boolean.class),
        new DataConversionMap(180, "userIdentifier", String.class),
        new DataConversionMap(190, "gpuDeviceVendor", String.class),
        new DataConversionMap(200, "gpuDeviceName", String.class),
        new DataConversionMap(210, "cpuCoreCount", Long.class)
    );
  }

  private static boolean booleanData(String val) {
    boolean b;
    // Stricter than getBooleanProperty and case-sensitive: only "1"/"true" and "0"/"false" are
    // accepted, so "TRUE" or "yes" throw IllegalArgumentException.
    if (TextUtils.equals(val, "1") || TextUtils.equals(val, "true")) {
      b = true;
    } else if (TextUtils.equals(val, "0") || TextUtils.equals(val, "false")) {
      b = false;
    } else {
      throw new IllegalArgumentException("Unsupported boolean: " + val + ".");
    }

    return b;
  }
}
