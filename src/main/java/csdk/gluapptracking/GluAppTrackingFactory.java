/*
 * Parses a JSON config string and builds an IGluAppTracking. A true "csdk.disabled.gluAppTracking"
 * returns a DummyAppTracking. Otherwise an Adjust and a Singular handler are built; each becomes a
 * dummy when disabled in the "disabled" sub-map or when the OS API level is too low. They are put
 * in a map keyed by service name and wrapped in AppTrackingImpl. That object is subscribed to an
 * event bus, then given the resulting handler through init. An enabled service with missing
 * credentials throws IllegalArgumentException.
 */
package csdk.gluapptracking;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import csdk.gluapptracking.eventbus.GluAppTrackingEventHandler;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.impl.AppTrackingImpl;
import csdk.gluapptracking.impl.DummyAppTracking;
import csdk.gluapptracking.impl.GluAdjust;
import csdk.gluapptracking.impl.GluSingular;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;

import org.json.JSONException;

import static csdk.gluapptracking.Consts.SDK_ADJUST;
import static csdk.gluapptracking.Consts.SDK_GLU_APPTRACKING;
import static csdk.gluapptracking.Consts.SDK_SINGULAR;
import static csdk.gluapptracking.eventbus.GluEventBus.SHARED;
import static csdk.gluapptracking.util.Common.createMap;
import static csdk.gluapptracking.util.Common.propagate;
import static csdk.gluapptracking.util.Common.require;
import static csdk.gluapptracking.util.JsonUtil.parseJsonObject;
import static csdk.gluads.util.log.YLoggers.sdkConfiguration;
import static csdk.gluads.util.log.YLoggers.sdkVersion;

public class GluAppTrackingFactory {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    /**
     * Holds the application context, not the one passed in, so that a shorter-lived context such
     * as an Activity is not retained by the handlers.
     */
    private final Context mApplicationContext;

    public GluAppTrackingFactory(final Context context)
    {
        // Checked before getApplicationContext so a null context fails with a clear message.
        require(context != null, "context == null");

        mApplicationContext = context.getApplicationContext();

        // Log version info.
        sdkVersion(mLog, "GluAppTracking", "1.5.2-7744601");
    }

    /**
     * Each call parses anew and creates new handlers and a new bus subscription; a JSONException
     * from parsing is rethrown through propagate.
     */
    public IGluAppTracking createAppTracking(final String jsonConfig)
    {
        final GluAppTrackingEventHandler gluAppTrackingEventHandler;

        final Map<String, Object> config;
        try
        {
            config = parseJsonObject(jsonConfig);
        }
        catch (JSONException e)
        {
            throw propagate(e);
        }

        final boolean disabled = ConfigUtil.getBoolean(config, "csdk.disabled.gluAppTracking");
        final IGluAppTracking tracking;

        if (disabled)
            tracking = new DummyAppTracking();
        else
        {
            // Reads "debug.all" from the "csdk.gluAppTracking" sub-map, with the top-level
            // "build.development" passed as the default.
            final boolean isDebug = ConfigUtil.getBoolean(configSdk(config), "debug.all", ConfigUtil.getBoolean(config, "build.development"));

            // Both creators return a non-null handler on every branch, so the map always gets both
            // entries, dummies included.
            final IGluAppTracking adjust = createAdjust(mApplicationContext, config, isDebug);
            final IGluAppTracking singular = createSingular(mApplicationContext, config, isDebug);
            final Map<String, IGluAppTracking> handlers = createMap();
            putIfNotNull(handlers, SDK_ADJUST, adjust);
            putIfNotNull(handlers, SDK_SINGULAR, singular);
            final AppTrackingImpl impl = new AppTrackingImpl(handlers);
            tracking = impl;

            // Defaults to false; when true, the handler subscribes to the DISCONNECTED bus instead
            // of the SHARED one.
            final boolean eventBusDisabled = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.eventBus", false);
            gluAppTrackingEventHandler =
                    GluAppTrackingEventHandler.subscribe(eventBusDisabled ? GluEventBus.DISCONNECTED : SHARED,GluEventBus.GLOBAL_TOKEN, tracking);

            // init runs after subscribe because it takes the handler that subscribe returns.
            impl.init(gluAppTrackingEventHandler);
        }

        return tracking;
    }

    private static Map<String, Object> configSdk(final Map<String, Object> config) {
        return ConfigUtil.getMap(config, "csdk.gluAppTracking");
    }

    /**
     * A per-service flag map; for example, {"adjust": true} under "csdk.gluAppTracking.disabled"
     * makes createAdjust return a dummy.
     */
    private static Map<String, Object> configDisabled(final Map<String, Object> config)
    {
        return ConfigUtil.getMap(configSdk(config), "disabled");
    }

    private static void putIfNotNull(final Map<String, IGluAppTracking> handlers, final String sdk, final IGluAppTracking sdkInstance)
    {
        if (sdkInstance != null)
            handlers.put(sdk, sdkInstance);
    }

    /**
     * Checks run in order: disable flag, then API level, then credentials. A disabled or
     * unsupported Adjust therefore needs no app token or event mapping.
     */
    private IGluAppTracking createAdjust(final Context context, final Map<String, Object> config, final boolean isDebug)
    {
        final Map<String, Object> disabled = configDisabled(config);
        // GINGERBREAD is API level 9; devices below it get a dummy.
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD; // Adjust API level.

        final String appToken = ConfigUtil.getString(config, "csdk.gluAppTracking.adjust.appToken");
        final Map<String, Object> eventMapping = ConfigUtil.getMap(config, "csdk.gluAppTracking.adjust.eventMapping");

        final IGluAppTracking tracking;

        if (ConfigUtil.getBoolean(disabled, SDK_ADJUST))
        {
            sdkConfiguration(mLog, SDK_ADJUST, "l", SDK_GLU_APPTRACKING, "enabled", false);
            tracking = new DummyAppTracking();
        }
        else if (!apiEnabled)
        {
            sdkConfiguration(mLog, SDK_ADJUST, "l", SDK_GLU_APPTRACKING, "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            tracking = new DummyAppTracking();
        }
        else
        {
            if (TextUtils.isEmpty(appToken))
                throw new IllegalArgumentException("Adjust app token is null or empty.");

            if (eventMapping == null || eventMapping.isEmpty())
                throw new IllegalArgumentException("Adjust event mapping is null or empty.");

            // Each mapping value is cast to String, so a non-String value in the config raises
            // ClassCastException here.
            final Map<String, String> eventNameToToken = createMap();
            for (final Map.Entry<String, Object> kv : eventMapping.entrySet()) {
                eventNameToToken.put(kv.getKey(), (String)kv.getValue());
            }
            tracking = new GluAdjust(context, appToken, eventNameToToken, isDebug);
            // Logged only after GluAdjust is built, so a failing constructor leaves no "enabled
            // true" record.
            sdkConfiguration(mLog, SDK_ADJUST, "l", SDK_GLU_APPTRACKING, "enabled", true);
        }

        return tracking;
    }

    /**
     * Follows the same check order as createAdjust, but requires ICE_CREAM_SANDWICH (API level 14)
     * and both an API key and an API secret.
     */
    private IGluAppTracking createSingular(final Context context, final Map<String, Object> config, final boolean isDebug)
    {
        final Map<String, Object> disabled = configDisabled(config);
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH; // Singular API level.

        final String apiKey = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiKey");
        final String apiSecret = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiSecret");

        final IGluAppTracking tracking;

        if (ConfigUtil.getBoolean(disabled, SDK_SINGULAR))
        {
            sdkConfiguration(mLog, SDK_SINGULAR, "l", SDK_GLU_APPTRACKING, "enabled", false);
            tracking = new DummyAppTracking();
        }
        else if (!apiEnabled)
        {
            sdkConfiguration(mLog, SDK_SINGULAR, "l", SDK_GLU_APPTRACKING, "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            tracking = new DummyAppTracking();
        }
        else
        {
            if (TextUtils.isEmpty(apiKey))
                throw new IllegalArgumentException("Singular API key is null or empty.");

            if (TextUtils.isEmpty(apiSecret))
                throw new IllegalArgumentException("Singular API secret is null or empty.");

            tracking = new GluSingular(context, apiKey, apiSecret, isDebug);
            // Logged only after GluSingular is built, so a failing constructor leaves no "enabled
            // true" record.
            sdkConfiguration(mLog, SDK_SINGULAR, "l", SDK_GLU_APPTRACKING, "enabled", true);
        }

        return tracking;
    }
}
