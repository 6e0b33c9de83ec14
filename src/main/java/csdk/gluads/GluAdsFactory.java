/*
 * Builds the advertising facade from a JSON configuration. createAdvertising returns a
 * QueuingAdvertising at once, and a background thread later parses the configuration, sets up the
 * ad network SDKs and calls delegateTo with the finished instance. The configuration used is
 * either the one supplied or one received through GluEventBus via ConfigGetterEventHandler.
 * doCreateAdvertising starts MoPub first, then each network's create* method, each of which stores
 * a Future on a shared KillSwitch and appends a GDPR consent updater to a shared list. It then
 * builds one manager per configured ad type and hands them, the updater list and the
 * ConsentStatusHelper to AdvertisingImpl. Unless the whole SDK is disabled, that AdvertisingImpl
 * is wrapped in the proxies from createProxies, and the same KillSwitch, DebugSettings and
 * CustomSettings reach both the initializers and the managers.
 */
package csdk.gluads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.apponboard.sdk.AppOnboard;
import com.facebook.ads.AdSettings;
import com.fyber.Fyber;
import com.fyber.user.User;
import com.fyber.utils.FyberLogger;
import com.google.android.gms.ads.MobileAds;
import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXIf;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.AdColonyAdvancedBidder;
import com.mopub.mobileads.FacebookAdvancedBidder;
import com.mopub.mobileads.TapjoyAdvancedBidder;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;

import csdk.gluads.eventbus.ConfigGetterEventHandler;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.fyber.FyberOfferWallManager;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.AdvertisingProxy;
import csdk.gluads.impl.DisabledException;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.IllegalConfigurationException;
import csdk.gluads.impl.QueuingAdvertising;
import csdk.gluads.impl.SuppressionRulesProxy;
import csdk.gluads.mopub.MoPubInterstitialManager;
import csdk.gluads.mopub.MoPubNativeAdManager;
import csdk.gluads.mopub.MoPubOfferWallManager;
import csdk.gluads.mopub.MoPubRewardedInterstitialManager;
import csdk.gluads.tapjoy.TapjoyOfferWallManager;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.DeviceUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction2;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.RewardUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;

/**
 * Keeps no state apart from its logger: each createAdvertising call builds new settings, handler
 * maps and consent state. Two calls share only GluEventBus.SHARED and whatever the SDKs keep
 * globally, such as MoPub, whose initializeSdk is skipped when it is already initialized.
 */
public class GluAdsFactory {
    /**
     * Consent strings handed to AdColony's setGDPRConsentString: CONSENT_YES when the user
     * consented, CONSENT_NO otherwise, set only while GDPR applies.
     */
    private static final String CONSENT_YES = "1";
    private static final String CONSENT_NO = "0";
    private final YLogger log = YLoggerFactory.getLogger(getClass());

    /**
     * Gets the advertising implementation. The returned instance is a queuing advertising instance, which is
     * delegated to the real advertising instance once that one is created. See class description for
     * {@link QueuingAdvertising}.
     *
     * @param activityGetter  A callback able to get the current in foreground standard Android Activity instance. Used
     *                        for showing Ads. Cannot be <code>null</code>.
     * @param jsonConfig      A string with the configuration. It can be replaced by a configuration received over the
     *                        event bus.
     * @param runtimeConfig   A map with the runtime configuration, which can be <code>null</code>.
     * @return The queuing advertising instance.
     */
    @NonNull
    public IAdvertising createAdvertising(@NonNull final Callable<Activity> activityGetter,
                                          @NonNull final String jsonConfig,
                                          @Nullable final Map<String, Object> runtimeConfig) {
        // Log SDK version.
        YLoggers.sdkVersion(log, "gluAds", "1.7.0-5ef705a");
        // Validate arguments.
        Common.require(activityGetter != null, "activityGetter can't be null.");
        Common.require(jsonConfig != null, "jsonConfig can't be null.");
        // Save the initialization timestamp.
        final long initializationTimestamp = System.currentTimeMillis();
        // Clone runtime config so that not to import changes into the final object.
        final Map<String, Object> runtimeConfig2 = Common.shallowClone(runtimeConfig);
        // Create queuing advertising instance.
        final QueuingAdvertising ret = new QueuingAdvertising();
        // Create a function that would both create the advertising instance and queue it to the advertising
        // instance, this function can be called with the configuration update, if new configuration could be
        // retrieved.
        final IAction2<String, String> initFn = new IAction2<String, String>() {
            @Override
            public void apply(final String jsonConfig,
                              final String source) {
                // initFn is given to ConfigGetterEventHandler together with the original
                // jsonConfig, and that handler decides which JSON string and source label it is
                // applied with. A null source is logged as null; anything else is upper-cased with
                // Locale.US, so the label does not depend on the device locale.
                log.d("CONFIG.RECONFIGURE", "sdk", "gluAds", "source", source != null ? source.toUpperCase(Locale.US) : null);
                // Construction runs on a fresh thread so this callback returns at once. That
                // thread does the parsing, the SharedPreferences access and the direct SDK calls
                // such as Vungle.init and Tapjoy.connect.
                new Thread() {
                    @Override
                    public void run() {
                        final Map<String, Object> config;
                        try {
                            // A JSONException here is rethrown through Common.propagate on this
                            // worker thread, so it ends the thread before
                            // doCreateQueuingAdvertising runs. ret is then neither delegated nor
                            // destroyed.
                            config = JsonUtil.parseJsonObject(jsonConfig);
                        } catch (final JSONException e) {
                            throw Common.propagate(e);
                        }
                        // Every reconfiguration reuses the same queue, the cloned runtime config
                        // and the first call's timestamp, so the timestamp later given to
                        // SuppressionRulesProxy is that of the original createAdvertising call.
                        doCreateQueuingAdvertising(ret, activityGetter, config, runtimeConfig2, initializationTimestamp);
                    }
                }.start();
            }
        };
        // Parse the supplied config.
        final Map<String, Object> config;
        try {
            // The supplied string is parsed synchronously, so malformed jsonConfig throws to the
            // caller of createAdvertising. A malformed string delivered later through initFn only
            // fails the worker thread.
            config = JsonUtil.parseJsonObject(jsonConfig);
        } catch (final JSONException e) {
            throw Common.propagate(e);
        }
        // Get the SDK configuration parameters.
        final boolean configUpdateDisabled = ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.configUpdate", false);
        // Seconds from config are scaled to milliseconds and truncated by the long cast: the
        // default 5.0 gives 5000, 2.5 gives 2500 and 0.0004 gives 0.
        final long timeoutMS = (long)(ConfigUtil.getDouble(config, "csdk.gluAds.configUpdate.timeoutInSec", 5.0) * 1000);
        // Check whether there is a shared event bus and it is connected.
        final GluEventBus eventBus = eventBus(config);
        // The configuration is used as given when csdk.gluAds.disabled.configUpdate is true or
        // when the bus is not connected. The second case includes csdk.gluAds.disabled.eventBus
        // making eventBus return GluEventBus.DISCONNECTED. Otherwise construction waits for
        // ConfigGetterEventHandler to call initFn.
        if (!eventBus.isConnected() || configUpdateDisabled) {
            // There is no event bus.
            log.d("CONFIG.RECONFIGURE", "sdk", "gluAds", "source", "APP-NO-EB");
            // Init advertising asynchronously with the application configuration.
            new Thread() {
                @Override
                public void run() {
                    // The already-parsed config map is reused, so this path cannot fail on JSON
                    // parsing.
                    doCreateQueuingAdvertising(ret, activityGetter, config, runtimeConfig2, initializationTimestamp);
                }
            }.start();
        } else {
            // There is a shared event bus instance.
            final ConfigGetterEventHandler eh = ConfigGetterEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, initFn, jsonConfig);
            // timeoutMS is already in milliseconds; createAdvertising does not wait for the reply
            // and returns the still-queuing instance right after this request.
            eh.requestConfig(timeoutMS);
        }
        // Return the advertising instance, it will not be ready until fully initialized.
        return ret;
    }

    @Nullable
    private static Map<String, Object> configSdk(@NonNull final Map<String, Object> config) {
        // Returns the map stored under csdk.gluAds, or null when it is missing. The helpers below
        // take the full config and read relative to this map.
        return ConfigUtil.getMap(config, "csdk.gluAds");
    }

    @Nullable
    private static Map<String, Object> configComponents(@NonNull final Map<String, Object> config) {
        // The components map names the handler for each ad type, for example interstitial mapped
        // to moPub. An ad type with no key here is left out of the handlers map.
        return ConfigUtil.getMap(configSdk(config), "components");
    }

    @Nullable
    private static Map<String, Object> configDisabled(@NonNull final Map<String, Object> config) {
        // The disabled map holds boolean flags keyed by SDK name, such as moPub, or by SDK name
        // plus capitalized component, such as moPubInterstitial. It is read by isComponentDisabled
        // and directly by the network initializers.
        return ConfigUtil.getMap(configSdk(config), "disabled");
    }

    @NonNull
    private static Future<?> disabledFuture() {
        // Placeholder Future for a network that is switched off, built by Futures.failed from a
        // new DisabledException, so its outcome is that failure rather than a value.
        return Futures.failed(new DisabledException());
    }

    private static boolean isComponentDisabled(@NonNull final Map<String, Object> config,
                                               @NonNull final String sdk,
                                               @NonNull final String component) {
        // The component name is capitalized with Locale.US and appended: moPub plus interstitial
        // gives moPubInterstitial. advancedBidding plus null gives just advancedBidding, so both
        // lookups below read the same key.
        final String componentString = sdk +
                ((component == null || component.length() <= 0) ? ""
                        : (component.substring(0, 1).toUpperCase(Locale.US) + component.substring(1)));
        final Map<String, Object> disabled = configDisabled(config);
        // Either flag disables the component, so setting moPub to true disables every MoPub
        // component at once without listing each one.
        return ConfigUtil.getBoolean(disabled, sdk) ||
                ConfigUtil.getBoolean(disabled, componentString);
    }

    @Nullable
    private static String getFacebookAdsDeviceIdHash(@NonNull final Context context) {
        // Reads deviceIdHash from the private FBAdPrefs SharedPreferences file, returning null
        // when no value is stored. It is used only to register a Facebook test device in test
        // mode.
        return context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE)
                .getString("deviceIdHash", null);
    }

    @NonNull
    private static Map<String, String> mapSSFromConfig(@Nullable final Map<String, Object> config) {
        // Copies a placement mapping by casting each value to String, so a number or nested object
        // in the JSON throws ClassCastException. A null config yields an empty map.
        final Map<String, String> ret = Common.createMap();
        if (config != null) {
            for (final Map.Entry<String, Object> kv : config.entrySet()) {
                ret.put(kv.getKey(), (String)kv.getValue());
            }
        }
        return ret;
    }

    private static void putIfNotNull(final Map<String, IAdvertising> handlers,
                                     final String adType,
                                     final IAdvertising adInstance) {
        // Skipping null keeps ad types that have no handler in components out of the map, so
        // AdvertisingImpl receives keys only for configured ad types.
        if (adInstance != null) {
            handlers.put(adType, adInstance);
        }
    }

    private static List<AdvertisingProxy> createProxies(@NonNull final Callable<Activity> activityGetter,
                                                        @NonNull final Map<String, Object> config,
                                                        @NonNull final Long initializationTimestamp) {
        // Proxies are listed outermost first; wireProxies makes the first entry the object callers
        // reach.
        final AdvertisingProxy suppressionRulesProxy = new SuppressionRulesProxy(
            activityGetter, config, initializationTimestamp);
        return Arrays.asList(suppressionRulesProxy);
    }

    private static IAdvertising wireProxies(final IAdvertising advertising,
                                            final List<AdvertisingProxy> proxies) {
        // Wires from the inner end outward, init-ing each proxy with the object after it. With
        // proxies A and B, B.init(impl) runs, then A.init(B), and A is returned. An empty list
        // returns advertising unchanged.
        IAdvertising next = advertising;
        for (int i = proxies.size() - 1; i >= 0; i--) {
            final AdvertisingProxy runner = proxies.get(i);
            runner.init(next);
            next = runner;
        }
        return next;
    }

    private static GluEventBus eventBus(final Map<String, Object> config) {
        // The flag defaults to false, so the shared bus is used unless
        // csdk.gluAds.disabled.eventBus is true. createAdvertising and doCreateAdvertising both
        // choose through this method.
        final boolean eventBusDisabled = ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.eventBus", false);
        return (eventBusDisabled
            ? GluEventBus.DISCONNECTED
            : GluEventBus.SHARED);
    }

    /**
     * Device-specific lookup. For path moPub.interstitialPlacementMapping on a phone,
     * moPub.interstitialPlacementMappingPhone is tried first, then
     * moPub.interstitialPlacementMapping, then defValue.
     */
    private static Map<String, Object> getConfigMapVariant(final Map<String, Object> config, final String path, boolean isTablet, final Map<String, Object> defValue) {
        String suffix;
        if (isTablet) {
            suffix = "Tablet";
        } else {
            suffix = "Phone";
        }
        Map<String, Object> res = ConfigUtil.getMap(config, path + suffix, null);
        // Only a missing variant falls back. A variant that is present but empty is returned as
        // is, and the callers then treat the mapping as empty through Common.isEmpty even if the
        // unsuffixed map is filled.
        if (res == null) {
            res = ConfigUtil.getMap(config, path, defValue);
        }


        return res;
    }

    /**
     * Picks the default ad unit for SdkConfiguration.Builder: the first value yielded by the first
     * non-empty mapping, tried in the order rewarded interstitial, interstitial, offer wall,
     * native. Nothing is removed here, so the value may be the * default entry, and which entry
     * comes first depends on the map's iteration order.
     */
    private static String getAnyMoPubAdUnitId(@NonNull final Map<String, Object> config, boolean isTablet) {
        final Map<String, Object> rewardedInterstitialPlacementMapping = getConfigMapVariant(
                configSdk(config), "moPub.rewardedInterstitialPlacementMapping", isTablet, null);
        if (!Common.isEmpty(rewardedInterstitialPlacementMapping)) {
            return rewardedInterstitialPlacementMapping.values().iterator().next().toString();
        }
        final Map<String, Object> interstitialPlacementMapping = getConfigMapVariant(
                configSdk(config), "moPub.interstitialPlacementMapping", isTablet, null);
        if (!Common.isEmpty(interstitialPlacementMapping)) {
            return interstitialPlacementMapping.values().iterator().next().toString();
        }
        final Map<String, Object> offerWallPlacementMapping = getConfigMapVariant(
                configSdk(config), "moPub.offerWallPlacementMapping", isTablet, null);
        if (!Common.isEmpty(offerWallPlacementMapping)) {
            return offerWallPlacementMapping.values().iterator().next().toString();
        }
        final Map<String, Object> nativeAdvertisementPlacementMapping = getConfigMapVariant(
                configSdk(config), "moPub.nativeAdvertisementPlacementMapping", isTablet, null);
        if (!Common.isEmpty(nativeAdvertisementPlacementMapping)) {
            return nativeAdvertisementPlacementMapping.values().iterator().next().toString();
        }
        // Reached synchronously from initializeMoPub, so this exception stops doCreateAdvertising
        // before any other network is started and propagates through doCreateQueuingAdvertising.
        throw new IllegalConfigurationException("MoPub does not have placement mapping to get default ad unit ID.");
    }

    private void doCreateQueuingAdvertising(@NonNull final QueuingAdvertising advertising,
                                            @NonNull final Callable<Activity> activityGetter,
                                            @NonNull final Map<String, Object> config,
                                            @Nullable final Map<String, Object> runtimeConfig,
                                            final long initializationTimestamp) {
        // Only RuntimeException is caught: the queue is destroyed before the exception is
        // rethrown, which ends the worker thread. Other Throwables escape without the destroy.
        try {
            // Delegate queuing advertising.
            advertising.delegateTo(
                    doCreateAdvertising(
                            activityGetter,
                            config,
                            runtimeConfig,
                            initializationTimestamp));
        } catch (final RuntimeException e) {
            // Destroy the advertising instance.
            advertising.destroy();
            // Propagate the exception.
            throw Common.propagate(e);
        }
    }

    /**
     * When csdk.disabled.gluAds is true, a DummyAdvertising is returned before the activity is
     * touched, with no proxies and no bus subscription. Otherwise shared settings and consent
     * state are created first. MoPub and the networks are started next, so their futures are on
     * the KillSwitch before any ad-type manager receives it. The proxies are wired last around the
     * AdvertisingImpl.
     */
    private IAdvertising doCreateAdvertising(@NonNull final Callable<Activity> activityGetter,
                                             @NonNull final Map<String, Object> config,
                                             @Nullable final Map<String, Object> runtimeConfig,
                                             final long initializationTimestamp) {
        // Check if disabled.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAds")) {
            // Log configuration.
            YLoggers.sdkConfiguration(log, "gluAds", "enabled", false);
            // Return dummy advertising.
            return new DummyAdvertising();
        }
        // Get the application Android context.
        final Context context = Common.call(activityGetter).getApplicationContext();
        // Define whether the device is tablet or not.
        boolean isTablet = DeviceUtil.isTablet(context);
        // Create settings instances.
        final KillSwitch killSwitch = new KillSwitch();
        final DebugSettings debugSettings = new DebugSettings();
        // debug.all sets isToastEnabled, which also serves as the test or debug switch passed to
        // Facebook, AdColony, Tapjoy, Fyber and AppLovin below.
        debugSettings.isToastEnabled = ConfigUtil.getBoolean(configSdk(config), "debug.all");
        // CustomSettings is written by initializers: adMobNpaBundle by the AdMob consent updater
        // and appLovinSdkKey by createAppLovin. The same instance is handed to the interstitial
        // and rewarded managers and the MoPub mediation settings.
        final CustomSettings customSettings = new CustomSettings();
        // Create a list of gdpr consent update handlers that initialized SDKs would add to, then this list can be
        // used to update the consent whenever runtime data changes (consent information for example).
        final List<IAction2<Boolean, Boolean>> gdprConsentUpdateHandlers = new ArrayList<IAction2<Boolean, Boolean>>();
        // Create gdpr consent status holder.
        final boolean gdprApplies = ConfigUtil.getBoolean(configSdk(config), "debug.gdprApplies", false);
        // Initial GDPR state comes from debug.gdprApplies and debug.hasConsent, both defaulting to
        // false. Each network's updater is applied with the helper's fields once that SDK has
        // started, and Facebook's is applied at once.
        final boolean hasConsent = ConfigUtil.getBoolean(configSdk(config), "debug.hasConsent", false);
        final ConsentStatusHelper consentStatusHelper = new ConsentStatusHelper(gdprApplies, hasConsent);
        // Initialize MoPub.
        initializeMoPub(activityGetter, config, runtimeConfig, isTablet, killSwitch, debugSettings, customSettings,
                consentStatusHelper, gdprConsentUpdateHandlers);
        // Initialize the AdPlatforms, each one returning a future that will be completed when it is ready; the
        // futures are kept in the kill switch.
        killSwitch.facebookAudienceNetworkEnabled = createFacebook(context, config, debugSettings.isToastEnabled, consentStatusHelper, gdprConsentUpdateHandlers);
        killSwitch.adMobEnabled = createAdMob(activityGetter, config, customSettings, consentStatusHelper, gdprConsentUpdateHandlers);
        killSwitch.adColonyEnabled = createAdColony(activityGetter, config, debugSettings.isToastEnabled, consentStatusHelper, gdprConsentUpdateHandlers);
        killSwitch.appOnboardEnabled = createAppOnboard(activityGetter, config, consentStatusHelper, gdprConsentUpdateHandlers);
        killSwitch.hyprMXEnabled = createHyprMX(activityGetter, config, consentStatusHelper, gdprConsentUpdateHandlers);
        killSwitch.unityAdsEnabled = createUnityAds(activityGetter, config, consentStatusHelper, gdprConsentUpdateHandlers);
        killSwitch.vungleEnabled = createVungle(context, config, consentStatusHelper, gdprConsentUpdateHandlers);
        killSwitch.tapjoyEnabled = createTapjoy(activityGetter, config, runtimeConfig, debugSettings.isToastEnabled,
                consentStatusHelper, gdprConsentUpdateHandlers);
        killSwitch.fyberEnabled = createFyber(activityGetter, config, runtimeConfig, debugSettings.isToastEnabled,
                consentStatusHelper, gdprConsentUpdateHandlers);
        killSwitch.appLovinEnabled = createAppLovin(context, config, customSettings, debugSettings.isToastEnabled,
                consentStatusHelper, gdprConsentUpdateHandlers);
        // Init the ad types.
        final IAdvertising interstitialAds = createInterstitialOrDie(
                activityGetter, config, killSwitch, debugSettings, isTablet, customSettings);
        // Like createInterstitialOrDie above, each ad-type builder returns null when its ad type
        // has no handler in components. It returns a DummyAdvertising in some disabled or low-API
        // cases, and throws IllegalConfigurationException for an unknown handler, a disabled
        // component or a missing placement mapping.
        final IAdvertising nativeAds = createNativeAdsOrDie(
                activityGetter, config, killSwitch, debugSettings, isTablet);
        final IAdvertising rewardedInterstitialAds = createRewardedInterstitialOrDie(
                activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, customSettings);
        final IAdvertising offerWallAds = createOfferWallOrDie(
                activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet);
        // Form the list of Ad types.
        final Map<String, IAdvertising> handlers = Common.createMap();
        // Keys are the ad type names AdvertisingImpl routes by; the same strings are the keys of
        // the components config.
        putIfNotNull(handlers, "interstitial", interstitialAds);
        putIfNotNull(handlers, "nativeAdvertisement", nativeAds);
        putIfNotNull(handlers, "rewardedInterstitial", rewardedInterstitialAds);
        putIfNotNull(handlers, "offerWall", offerWallAds);
        // Log handlers.
        YLoggers.sdkConfiguration(log, "gluAds", "handlers", handlers.keySet());
        // Initialize the advertising object.
        final AdvertisingImpl impl = new AdvertisingImpl(handlers, gdprConsentUpdateHandlers, consentStatusHelper);
        // The same moPub.rewards map feeds RewardUtil in createRewardedInterstitialOrDie. Here it
        // becomes the JSON reward config sent on init, or an empty map when the key is missing.
        final Map<String, Object> defaultRewards = ConfigUtil.getMap(configSdk(config), "moPub.rewards", Collections.<String, Object>emptyMap());
        final GluEventBus gluEventBus = eventBus(config);
        // Subscribes impl under GLOBAL_TOKEN on the bus chosen by eventBus(config), which is
        // GluEventBus.DISCONNECTED when the bus is disabled.
        final GluAdsEventHandler eh = GluAdsEventHandler.subscribe(gluEventBus, GluEventBus.GLOBAL_TOKEN, impl);
        // Start the advertising service after all the platforms report readiness.
        final Runnable onInit = new Runnable() {
            @Override
            public void run() {
                // Reports the version on the bus, then requests reward configuration, passing the
                // local moPub.rewards JSON.
                eh.onInit("1.7.0-5ef705a");
                eh.requestRewardConfig(JsonUtil.toJson(defaultRewards));
            }
        };
        final Runnable onDestroy = new Runnable() {
            @Override
            public void run() {
                eh.onDestroy();
            }
        };
        // AdvertisingImpl decides when onInit and onDestroy run; both close over the same eh
        // subscribed above.
        impl.initialize(onInit, onDestroy, eh);
        // Create proxies.
        final List<AdvertisingProxy> proxies = createProxies(activityGetter, config, initializationTimestamp);
        // Wire the proxies.
        IAdvertising advertising = wireProxies(impl, proxies);
        // Return the advertising implementation, which is not ready yet.
        return advertising;
    }

    /**
     * Both the moPub and the amazon handler are served by MoPubInterstitialManager. The handler
     * string only decides whether the component is accepted and what is logged.
     */
    @Nullable
    private IAdvertising createInterstitialOrDie(@NonNull final Callable<Activity> activityGetter,
                                                 @NonNull final Map<String, Object> config,
                                                 @NonNull final KillSwitch killSwitch,
                                                 @NonNull final DebugSettings debugSettings,
                                                 final boolean isTablet,
                                                 @Nullable final CustomSettings customSettings) {
        // Get the ads handler.
        final String handler = ConfigUtil.getString(configComponents(config), "interstitial");
        // No interstitial key in components: the ad type is left out, which is logged and is not
        // an error.
        if (handler == null) {
            YLoggers.componentConfiguration(log, "interstitial", "enabled", false);
            return null;
        }
        // Validate the handler.
        if (!TextUtils.equals(handler, "moPub") &&
                !TextUtils.equals(handler, "amazon")) {
            YLoggers.componentConfigurationError(log, "interstitial", "l", "gluAds", "e", "unsupportedType", "v", handler);
            throw new IllegalConfigurationException("Unsupported interstitial type: " + handler + ".");
        }
        // Check MoPub is not disabled.
        if (isComponentDisabled(config, "moPub", "interstitial")) {
            // Thrown when disabled sets moPub or moPubInterstitial to true. A configured but
            // disabled component counts as a configuration error rather than being dropped.
            throw new IllegalConfigurationException("MoPub is disabled.");
        }
        // Create MoPubInterstitialManager instance for either MoPub or Amazon interstitial.
        final IAdvertising advertising = createMoPubInterstitialManager(
                activityGetter, config, killSwitch, debugSettings, isTablet, customSettings);
        // Log configuration.
        YLoggers.componentConfiguration(log, "interstitial", "l", "gluAds", "v", handler);
        // Return the instance.
        return advertising;
    }

    /**
     * Returns DummyAdvertising when MoPub is disabled or the API level is below JELLY_BEAN (16).
     * Otherwise it needs a non-empty interstitial placement mapping for the device type.
     */
    @NonNull
    private IAdvertising createMoPubInterstitialManager(@NonNull final Callable<Activity> activityGetter,
                                                        @NonNull final Map<String, Object> config,
                                                        @NonNull final KillSwitch killSwitch,
                                                        @NonNull final DebugSettings debugSettings,
                                                        final boolean isTablet,
                                                        @NonNull final CustomSettings customSettings) {
        // Check for disabled flags.
        if (ConfigUtil.getBoolean(configDisabled(config), "moPub")) {
            YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        }
        // Check whether the required API level present.
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        if (!apiEnabled) {
            YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "enabled", false,
                    "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return new DummyAdvertising();
        }
        // Create placement mapping.
        final Map<String, Object> placementMappingConfig = getConfigMapVariant(
                configSdk(config), "moPub.interstitialPlacementMapping", isTablet, null);
        if (Common.isEmpty(placementMappingConfig)) {
            throw new IllegalConfigurationException("MoPub does not have placement mapping.");
        } else {
            // The * entry is the fallback ad unit and is removed from the per-placement map.
            // Entries * to u1 and levelEnd to u2 give the mapping levelEnd to u2 with default u1;
            // with no * entry the default is null.
            final Map<String, String> placementMapping = mapSSFromConfig(placementMappingConfig);
            final String defaultAdId = placementMapping.remove("*");
            YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds",
                    "mapping", placementMapping, "default", defaultAdId,
                    "enabled", true);
            return new MoPubInterstitialManager(
                    activityGetter, placementMapping, defaultAdId, killSwitch, debugSettings, customSettings);
        }
    }

    /**
     * Native ads accept only the moPub handler and use the nativeAdvertisement placement mapping
     * with the same * default rule.
     */
    @Nullable
    private IAdvertising createNativeAdsOrDie(@NonNull final Callable<Activity> activityGetter,
                                              @NonNull final Map<String, Object> config,
                                              @NonNull final KillSwitch killSwitch,
                                              @NonNull final DebugSettings debugSettings,
                                              final boolean isTablet) {
        // Get the advertisement handler.
        final String handler = ConfigUtil.getString(configComponents(config), "nativeAdvertisement");
        if (handler == null) {
            YLoggers.componentConfiguration(log, "nativeAdvertisement", "enabled", false);
            return null;
        }
        // Validate the handler.
        if (!TextUtils.equals(handler, "moPub")) {
            YLoggers.componentConfigurationError(log, "nativeAdvertisement", "l", "gluAds", "e", "unsupportedType", "v", handler);
            throw new IllegalConfigurationException("Unsupported nativeAdvertisement type: " + handler + ".");
        }
        // Check MoPub is not disabled.
        if (isComponentDisabled(config, "moPub", "nativeAdvertisement")) {
            throw new IllegalConfigurationException("MoPub is used for native advertisements, but it is disabled.");
        }
        // Check whether the required API level present.
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        // Below JELLY_BEAN (16), native ads are served by a DummyAdvertising instead of failing.
        if (!apiEnabled) {
            YLoggers.componentConfiguration(log, "nativeAdvertisement", "l", "gluAds", "v", handler);
            return new DummyAdvertising();
        }
        // Fetch the placement mapping.
        final Map<String, Object> placementMappingConfig = getConfigMapVariant(
                configSdk(config), "moPub.nativeAdvertisementPlacementMapping", isTablet, null);
        if (Common.isEmpty(placementMappingConfig)) {
            throw new IllegalConfigurationException("MoPub does not have placement mapping.");
        } else {
            // Translate placement mapping to String[String].
            final Map<String, String> placementMapping = Common.createMap();
            // Same String conversion as mapSSFromConfig, so a non-string placement value throws
            // ClassCastException here too.
            for (final Map.Entry<String, Object> kv : placementMappingConfig.entrySet()) {
                placementMapping.put(kv.getKey(), (String)kv.getValue());
            }
            // Remove the default handler.
            final String defaultAdId = placementMapping.remove("*");
            // Log configuration.
            YLoggers.componentConfiguration(log, "nativeAdvertisement", "l", "gluAds", "v", handler,
                    "mapping", placementMapping, "default", defaultAdId);
            // Create a MoPub instance.
            return new MoPubNativeAdManager(
                    activityGetter, placementMapping, defaultAdId, killSwitch, debugSettings);
        }
    }

    /**
     * Rewarded interstitials accept only the moPub handler. They also take the user identifier
     * from runtime config and per-placement rewards from moPub.rewards.
     */
    @Nullable
    private IAdvertising createRewardedInterstitialOrDie(@NonNull final Callable<Activity> activityGetter,
                                                         @NonNull final Map<String, Object> config,
                                                         @Nullable final Map<String, Object> runtimeConfig,
                                                         @NonNull final KillSwitch killSwitch,
                                                         @NonNull final DebugSettings debugSettings,
                                                         final boolean isTablet,
                                                         @NonNull final CustomSettings customSettings) {
        // Fetch the supported handler.
        final String handler = ConfigUtil.getString(configComponents(config), "rewardedInterstitial");
        if (handler == null) {
            YLoggers.componentConfiguration(log, "rewardedInterstitial", "enabled", false);
            return null;
        }
        // Check the handler.
        if (!TextUtils.equals(handler, "moPub")) {
            YLoggers.componentConfigurationError(log, "rewardedInterstitial", "l", "gluAds", "e", "unsupportedType", "v", handler);
            throw new IllegalConfigurationException("Unsupported rewardedInterstitial type: " + handler + ".");
        }
        // Check whether MoPub is disabled.
        if (isComponentDisabled(config, "moPub", "rewardedInterstitial")) {
            throw new IllegalConfigurationException("MoPub is disabled.");
        }
        // Create a new instance of the rewarded interstitial manager.
        // Check whether the required API level present.
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        if (!apiEnabled) {
            YLoggers.componentConfiguration(log, "rewardedInterstitial", "l", "gluAds", "v", handler);
            return new DummyAdvertising();
        }
        // Fetch the placement mapping.
        final Map<String, Object> placementMappingConfig = getConfigMapVariant(
                configSdk(config), "moPub.rewardedInterstitialPlacementMapping", isTablet, null);
        if (Common.isEmpty(placementMappingConfig)) {
            throw new IllegalConfigurationException("MoPub does not have placement mapping.");
        } else {
            final Map<String, String> placementMapping = mapSSFromConfig(placementMappingConfig);
            final String defaultAdId = placementMapping.remove("*");
            // userIdentifier comes from the runtime config, which createAdvertising cloned before
            // the worker thread started.
            final String userIdentifier = ConfigUtil.getString(runtimeConfig, "userIdentifier");
            // Rewards are parsed from the same moPub.rewards map that doCreateAdvertising later
            // sends over the bus on init.
            final Map<String, Reward> placementToRewardMapping =
                RewardUtil.parseRewardListFromConfig(ConfigUtil.getMap(configSdk(config), "moPub.rewards"));
            // Log configuration.
            YLoggers.componentConfiguration(log, "rewardedInterstitial", "l", "gluAds", "v", handler,
                    "mapping", placementMapping, "default", defaultAdId);
            // Create the MoPub object.
            return new MoPubRewardedInterstitialManager(activityGetter, placementMapping, defaultAdId, userIdentifier,
                killSwitch, debugSettings, customSettings, placementToRewardMapping);
        }
    }

    /**
     * Offer walls can be served by moPub, which also gets Fyber and Tapjoy managers through
     * localExtras, or by fyber or tapjoy directly. The one LoadingScreen is shared with every
     * manager built here.
     */
    @Nullable
    private IAdvertising createOfferWallOrDie(@NonNull final Callable<Activity> activityGetter,
                                              @NonNull final Map<String, Object> config,
                                              @Nullable final Map<String, Object> runtimeConfig,
                                              @NonNull final KillSwitch killSwitch,
                                              @NonNull final DebugSettings debugSettings,
                                              final boolean isTablet) {
        // Fetch the supported handler.
        final String handler = ConfigUtil.getString(configComponents(config), "offerWall");
        final LoadingScreen loadingScreen = new LoadingScreen();
        // Fetch the offerWallLoadingIndicator setting.
        final boolean offerWallLoadingIndicator =
                ConfigUtil.getBoolean(configSdk(config), "moPub.offerWallLoadingIndicator", true);
        // moPub.offerWallLoadingIndicator defaults to true. The loading screen is set up on the UI
        // thread before the handler is checked, so this happens even when no offer wall is
        // configured.
        if (offerWallLoadingIndicator) {
            Common.runOnUIThread(
                    new FutureTask<Object>(
                            new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    // FutureTask.run stores any exception thrown here inside the
                                    // task, and the task is not kept. An initialization failure
                                    // therefore shows only through this log line.
                                    try {
                                        loadingScreen.initialize(Common.call(activityGetter));
                                        return null;
                                    } catch (final Throwable e) {
                                        YLoggers.sdkConfigurationError(log, "offerWall", "l", "gluAds", "e", e);
                                        throw e;
                                    }
                                }
                            }));
        }
        if (handler == null) {
            YLoggers.componentConfiguration(log, "offerWall", "enabled", false);
            return null;
        }
        // Check the handler.
        if (TextUtils.equals(handler, "moPub")) {
            // Check whether MoPub is disabled.
            if (isComponentDisabled(config, "moPub", "offerWall")) {
                throw new IllegalConfigurationException("MoPub is disabled.");
            }
            // With the moPub handler, both Fyber and Tapjoy managers are built as well. Either may
            // be a DummyAdvertising, and either throws if its network is set up but lacks an offer
            // wall placement mapping.
            final IAdvertising fyberOfferWallManager =
                    createFyberOfferWallManager(activityGetter, config, runtimeConfig, loadingScreen, isTablet);
            final IAdvertising tapjoyOfferWallManager =
                    createTapjoyOfferWallManager(activityGetter, config, runtimeConfig, loadingScreen, isTablet);
            // Prepare local extras.
            final Map<String, Object> localExtras = Common.createMap();
            // localExtras hands the shared KillSwitch, DebugSettings and the two secondary
            // managers to MoPubOfferWallManager under these string keys.
            localExtras.put("kill-switch", killSwitch);
            localExtras.put("debug-settings", debugSettings);
            localExtras.put("fyberOfferWallManager", fyberOfferWallManager);
            localExtras.put("tapjoyOfferWallManager", tapjoyOfferWallManager);
            // Create a new instance of the offer wall manager.
            final Map<String, Object> placementMappingConfig = getConfigMapVariant(
                    configSdk(config), "moPub.offerWallPlacementMapping", isTablet, null);
            if (Common.isEmpty(placementMappingConfig)) {
                throw new IllegalConfigurationException("MoPub does not have offer wall placement mapping.");
            } else {
                final Map<String, String> placementMapping = mapSSFromConfig(placementMappingConfig);
                // The * entry becomes defaultAdUnitId, as for the other MoPub mappings.
                final String defaultAdUnitId = placementMapping.remove("*");
                // Log configuration.
                YLoggers.componentConfiguration(log, "offerWall", "l", "gluAds", "v", handler);
                return new MoPubOfferWallManager(
                        activityGetter, placementMapping, defaultAdUnitId, localExtras, loadingScreen);
            }
        } else if (TextUtils.equals(handler, "fyber")) {
            // Check whether Fyber is disabled.
            if (isComponentDisabled(config, "fyber", "offerWall")) {
                // For the fyber handler only the fyber and fyberOfferWall flags are checked.
                // createFyberOfferWallManager may still return a DummyAdvertising for a low API
                // level or missing credentials.
                throw new IllegalConfigurationException("Fyber is disabled.");
            }
            // Log configuration.
            YLoggers.componentConfiguration(log, "offerWall", "l", "gluAds", "v", handler);
            return createFyberOfferWallManager(activityGetter, config, runtimeConfig, loadingScreen, isTablet);
        } else if (TextUtils.equals(handler, "tapjoy")) {
            // Check whether Tapjoy is disabled.
            if (isComponentDisabled(config, "tapjoy", "offerWall")) {
                // For the tapjoy handler, a DummyAdvertising still results when the API level is
                // too low or tapjoy.sdkKey is empty.
                throw new IllegalConfigurationException("Tapjoy is disabled.");
            }
            // Log configuration.
            YLoggers.componentConfiguration(log, "offerWall", "l", "gluAds", "v", handler);
            return createTapjoyOfferWallManager(activityGetter, config, runtimeConfig, loadingScreen, isTablet);
        } else {
            // Any other handler string is an error, logged before the exception is thrown.
            YLoggers.componentConfigurationError(log, "offerWall", "l", "gluAds", "e", "unsupportedType", "v", handler);
            throw new IllegalConfigurationException("Unsupported offerWall type: " + handler + ".");
        }
    }

    /**
     * Returns DummyAdvertising rather than throwing when Fyber is disabled, the API level is below
     * ICE_CREAM_SANDWICH (14), or fyber.appId or fyber.securityToken is empty. Only a missing
     * placement mapping throws.
     */
    @Nullable
    private IAdvertising createFyberOfferWallManager(@NonNull final Callable<Activity> activityGetter,
                                                     @NonNull final Map<String, Object> config,
                                                     @Nullable final Map<String, Object> runtimeConfig,
                                                     @Nullable final LoadingScreen loadingScreen,
                                                     final boolean isTablet) {
        // Check whether Fyber is disabled.
        if (ConfigUtil.getBoolean(configDisabled(config), "fyber")) {
            // Return dummy advertising manager.
            return new DummyAdvertising();
        }
        // Check whether the required API level present.
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        if (!apiEnabled) {
            return new DummyAdvertising();
        }
        // Fetch configuration parameters.
        final String appId = ConfigUtil.getString(configSdk(config), "fyber.appId");
        final String securityToken = ConfigUtil.getString(configSdk(config), "fyber.securityToken");
        final boolean shouldDismissOnRedirect =
                ConfigUtil.getBoolean(configSdk(config), "fyber.shouldDismissOnRedirect");
        // Check configuration.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(securityToken)) {
            // Return dummy advertising manager.
            return new DummyAdvertising();
        }
        // Fetch the placement mapping.
        final Map<String, Object> placementMappingConfig = getConfigMapVariant(
                configSdk(config), "fyber.offerWallPlacementMapping", isTablet, null);
        if (Common.isEmpty(placementMappingConfig)) {
            throw new IllegalConfigurationException("Fyber does not have offer wall placement mapping.");
        } else {
            final Map<String, String> placementMapping = mapSSFromConfig(placementMappingConfig);
            final String defaultPlacementId = placementMapping.remove("*");
            // Create the offer wall manager.
            return new FyberOfferWallManager(
                    activityGetter, appId, placementMapping, defaultPlacementId, shouldDismissOnRedirect, loadingScreen);
        }
    }

    /**
     * Same pattern as the Fyber builder: DummyAdvertising when Tapjoy is disabled, the API level
     * is below GINGERBREAD (9), or tapjoy.sdkKey is empty. A missing offer wall mapping throws,
     * and * becomes defaultPlacementId.
     */
    @Nullable
    private IAdvertising createTapjoyOfferWallManager(@NonNull final Callable<Activity> activityGetter,
                                                      @NonNull final Map<String, Object> config,
                                                      @Nullable final Map<String, Object> runtimeConfig,
                                                      @Nullable final LoadingScreen loadingScreen,
                                                      final boolean isTablet) {
        // Check whether Tapjoy is disabled.
        if (ConfigUtil.getBoolean(configDisabled(config), "tapjoy")) {
            // Return dummy advertising manager.
            return new DummyAdvertising();
        }
        // Check whether the required API level present.
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        if (!apiEnabled) {
            return new DummyAdvertising();
        }
        // Fetch configuration parameters.
        final String sdkKey = ConfigUtil.getString(configSdk(config), "tapjoy.sdkKey");
        // Check configuration.
        if (TextUtils.isEmpty(sdkKey)) {
            // Return dummy advertising manager.
            return new DummyAdvertising();
        }
        // Fetch the placement mapping.
        final Map<String, Object> placementMappingConfig = getConfigMapVariant(
                configSdk(config), "tapjoy.offerWallPlacementMapping", isTablet, null);
        if (Common.isEmpty(placementMappingConfig)) {
            throw new IllegalConfigurationException("Tapjoy does not have offer wall placement mapping.");
        } else {
            final Map<String, String> placementMapping = mapSSFromConfig(placementMappingConfig);
            final String defaultPlacementId = placementMapping.remove("*");
            // Create the offer wall manager.
            return new TapjoyOfferWallManager(placementMapping, defaultPlacementId, loadingScreen);
        }
    }

    /**
     * Facebook gets no init call here. The checks are the disabled flag and API level HONEYCOMB
     * (11), and when both pass the returned Future is already successful.
     */
    @NonNull
    private Future<?> createFacebook(@NonNull final Context context,
                                     @NonNull final Map<String, Object> config,
                                     final boolean testMode,
                                     final ConsentStatusHelper consentStatusHelper,
                                     @NonNull final List<IAction2<Boolean, Boolean>> gdprConsentUpdateHandlers) {
        final Map<String, Object> disabled = configDisabled(config);
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

        // Initialize networks based on configuration.
        if (ConfigUtil.getBoolean(disabled, "facebookAudienceNetwork")) {
            YLoggers.sdkConfiguration(log, "facebookAudienceNetwork", "l", "gluAds", "enabled", false);
            return disabledFuture();
        } else if (!apiEnabled) {
            YLoggers.sdkConfiguration(log, "facebookAudienceNetwork", "l", "gluAds", "enabled", false,
                    "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return disabledFuture();
        } else {
            // Clean test devices list.
            AdSettings.clearTestDevices();
            // Check if we are in test mode.
            if (testMode) {
                // Fetch the device ID  hash to submit to Facebook Audience Network as a test device ID.
                final String testDeviceId = getFacebookAdsDeviceIdHash(context);
                // Test devices were cleared just before, so a reconfiguration without test mode
                // leaves none. In test mode the stored hash is added only when present.
                if (!TextUtils.isEmpty(testDeviceId)) {
                    // Add test device.
                    AdSettings.addTestDevice(testDeviceId);
                }
            }
            // Create a gdpr consent status updater.
            final IAction2<Boolean, Boolean> fbGDPRConsentUpdater = new IAction2<Boolean, Boolean>() {
                @Override
                public void apply(final Boolean gdprApplies,
                                  final Boolean hasConsent) {
                    // Nothing is passed to the Facebook SDK either way; when GDPR applies the two
                    // log lines record that. The updater is applied once right away and also
                    // registered for later changes.
                    if (gdprApplies) {
                        log.d("GDPR.APPLIES", "facebookAudienceNetwork", "Not handled by Glu.");
                        log.d("ADS.CONSENT", "facebookAudienceNetwork", "Not handled by Glu.");
                    }
                }
            };
            // Make the updater actual.
            fbGDPRConsentUpdater.apply(consentStatusHelper.gdprApplies, consentStatusHelper.hasConsent);
            // Register the updater.
            gdprConsentUpdateHandlers.add(fbGDPRConsentUpdater);
            // Log configuration.
            YLoggers.sdkConfiguration(log, "facebookAudienceNetwork", "l", "gluAds", "enabled", true, "test", testMode);
            // The result value names the network, like the result strings the other initializers
            // use.
            return Futures.successful("facebookAudienceNetwork");
        }
    }

    /**
     * Checks run in order: disabled flag, API level ICE_CREAM_SANDWICH (14), then adMob.appId.
     * Only when all pass is the updater registered and MobileAds initialized on the UI thread.
     */
    @NonNull
    private Future<?> createAdMob(@NonNull final Callable<Activity> activityGetter,
                                  @NonNull final Map<String, Object> config,
                                  final CustomSettings customSettings,
                                  final ConsentStatusHelper consentStatusHelper,
                                  @NonNull final List<IAction2<Boolean, Boolean>> gdprConsentUpdateHandlers) {
        final Map<String, Object> disabled = configDisabled(config);
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        final String appId = ConfigUtil.getString(configSdk(config), "adMob.appId");

        // Initialize networks based on configuration.
        if (ConfigUtil.getBoolean(disabled, "adMob")) {
            YLoggers.sdkConfiguration(log, "adMob", "l", "gluAds", "enabled", false);
            return disabledFuture();
        } else if (!apiEnabled) {
            YLoggers.sdkConfiguration(log, "adMob", "l", "gluAds", "enabled", false,
                    "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return disabledFuture();
        } else if (TextUtils.isEmpty(appId)) {
            YLoggers.sdkConfiguration(log, "adMob", "l", "gluAds", "enabled", false,
                    "v", "AdMob app ID is null or empty");
            return disabledFuture();
        } else {
            // Create a gdpr consent status updater.
            final IAction2<Boolean, Boolean> adMobGDPRConsentUpdater = new IAction2<Boolean, Boolean>() {
                @Override
                public void apply(final Boolean gdprApplies,
                                  final Boolean hasConsent) {
                    // When GDPR applies, the non-personalized bundle follows consent: no consent
                    // sets npa to 1, and consent clears the bundle to null. When GDPR does not
                    // apply the bundle is left as it was, so an earlier NPA setting stays.
                    if (gdprApplies) {
                        // Set non-personal ad here and then just call off-the-shelf API.
                        if (!hasConsent) {
                            // Enable NPA.
                            final Bundle npaBundle = new Bundle();
                            npaBundle.putString("npa", "1");
                            customSettings.adMobNpaBundle = npaBundle;
                        } else {
                            customSettings.adMobNpaBundle = null;
                        }
                        log.d("GDPR.APPLIES", "adMob", "Not handled by Glu.");
                        log.d("ADS.CONSENT", "adMob", "No getter provided by the SDK.");
                    }
                }
            };
            // Register the updater.
            gdprConsentUpdateHandlers.add(adMobGDPRConsentUpdater);
            // Initialize AdMob.
            final FutureTask<?> task = new FutureTask<Object>(new Runnable() {
                @Override
                public void run() {
                    // The updater is applied after MobileAds.initialize in the same UI-thread
                    // task, so adMobNpaBundle reflects the helper's consent by the time the Future
                    // completes.
                    MobileAds.initialize(Common.call(activityGetter), appId);
                    // Make the updater actual.
                    adMobGDPRConsentUpdater.apply(consentStatusHelper.gdprApplies, consentStatusHelper.hasConsent);
                }
            }, "adMob");
            // Run on UI thread.
            Common.runOnUIThread(task);
            YLoggers.sdkConfiguration(log, "adMob", "l", "gluAds", "enabled", true);
            // A FutureTask built from a Runnable completes with the given result adMob once the UI
            // thread has run it; an exception from initialize fails the Future instead.
            return task;
        }
    }

    @NonNull
    private Future<?> createAdColony(@NonNull final Callable<Activity> activityGetter,
                                     @NonNull final Map<String, Object> config,
                                     final boolean isDebug,
                                     final ConsentStatusHelper consentStatusHelper,
                                     @NonNull final List<IAction2<Boolean, Boolean>> gdprConsentUpdateHandlers) {
        final Map<String, Object> disabled = configDisabled(config);
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        final String appId = ConfigUtil.getString(configSdk(config), "adColony.appId");
        // Initialize networks based on configuration.
        if (ConfigUtil.getBoolean(disabled, "adColony")) {
            YLoggers.sdkConfiguration(log, "adColony", "l", "gluAds", "enabled", false);
            return disabledFuture();
        } else if (!apiEnabled) {
            YLoggers.sdkConfiguration(log, "adColony", "l", "gluAds", "enabled", false,
                    "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return disabledFuture();
        } else if (TextUtils.isEmpty(appId)) {
            YLoggers.sdkConfiguration(log, "adColony", "l", "gluAds", "enabled", false,
                    "v", "AdColony AppID is null or empty");
            return disabledFuture();
        } else {
            // Beyond the AdMob-style gating on adColony.appId, adColony.zoneIds must be non-empty
            // or Common.require rejects it. A non-string zone id makes toArray throw
            // ArrayStoreException.
            final List<Object> adZones = ConfigUtil.getList(configSdk(config), "adColony.zoneIds", Collections.emptyList());
            Common.require(!adZones.isEmpty(), "adColony.zoneIds can't be empty.");
            final String[] zones = new String[adZones.size()];
            adZones.toArray(zones);
            // Create a gdpr consent status updater.
            final IAction2<Boolean, Boolean> adColonyGDPRConsentUpdater = new IAction2<Boolean, Boolean>() {
                @Override
                public void apply(final Boolean gdprApplies,
                                  final Boolean hasConsent) {
                    // Each application builds fresh AdColonyAppOptions, so the options installed
                    // by setAppOptions carry only GDPR fields. The required flag is always set;
                    // the consent string CONSENT_YES or CONSENT_NO is set only while GDPR applies.
                    final AdColonyAppOptions adColonyAppOptions = new AdColonyAppOptions();
                    adColonyAppOptions.setGDPRRequired(gdprApplies);
                    if (gdprApplies) {
                        adColonyAppOptions.setGDPRConsentString(hasConsent ? CONSENT_YES : CONSENT_NO);
                    }
                    // Set the options at this point in time.
                    AdColony.setAppOptions(adColonyAppOptions);
                    if (gdprApplies) {
                        log.d("GDPR.APPLIES", "adColony", AdColony.getAppOptions().getGDPRRequired());
                        log.d("ADS.CONSENT", "adColony", AdColony.getAppOptions().getGDPRConsentString());
                    }
                }
            };
            // Register the updater.
            gdprConsentUpdateHandlers.add(adColonyGDPRConsentUpdater);
            // Initialize AdColony.
            final FutureTask<?> task = new FutureTask<Object>(new Runnable() {
                @Override
                public void run() {
                    // Test mode, driven by debug.all, is set only in the options given to
                    // configure.
                    final AdColonyAppOptions adColonyAppOptions = new AdColonyAppOptions();
                    if (isDebug) {
                        adColonyAppOptions.setTestModeEnabled(true);
                    }
                    // configure runs first and the updater second in the same UI-thread task, so
                    // the GDPR options are set on an AdColony that is already configured.
                    AdColony.configure(Common.call(activityGetter), adColonyAppOptions, appId, zones);
                    // Make the GDPR consent updater actual.
                    adColonyGDPRConsentUpdater.apply(consentStatusHelper.gdprApplies, consentStatusHelper.hasConsent);
                }
            }, "adColony");
            Common.runOnUIThread(task);
            YLoggers.sdkConfiguration(log, "adColony", "l", "gluAds", "enabled", true);
            return task;
        }
    }

    /**
     * AppOnboard needs API ICE_CREAM_SANDWICH_MR1 (15), appOnboard.appId and a non-empty
     * appOnboard.zoneIds. Its consent updater only logs and passes nothing to the SDK.
     */
    @NonNull
    private Future<?> createAppOnboard(@NonNull final Callable<Activity> activityGetter,
                                       @NonNull final Map<String, Object> config,
                                       final ConsentStatusHelper consentStatusHelper,
                                       @NonNull final List<IAction2<Boolean, Boolean>> gdprConsentUpdateHandlers) {
        final Map<String, Object> disabled = configDisabled(config);
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
        final String appId = ConfigUtil.getString(configSdk(config), "appOnboard.appId");
        // Initialize networks based on configuration.
        if (ConfigUtil.getBoolean(disabled, "appOnboard")) {
            YLoggers.sdkConfiguration(log, "appOnboard", "l", "gluAds", "enabled", false);
            return disabledFuture();
        } else if (!apiEnabled) {
            YLoggers.sdkConfiguration(log, "appOnboard", "l", "gluAds", "enabled", false,
                    "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return disabledFuture();
        } else if (TextUtils.isEmpty(appId)) {
            YLoggers.sdkConfiguration(log, "appOnboard", "l", "gluAds", "enabled", false,
                    "v", "AppOnboard AppID is null or empty");
            return disabledFuture();
        } else {
            final List<Object> adZones = ConfigUtil.getList(configSdk(config), "appOnboard.zoneIds", Collections.emptyList());
            Common.require(!adZones.isEmpty(), "appOnboard.zoneIds can't be empty.");
            final String[] zones = new String[adZones.size()];
            adZones.toArray(zones);
            // Create a gdpr consent status updater.
            final IAction2<Boolean, Boolean> appOnboardGDPRConsentUpdater = new IAction2<Boolean, Boolean>() {
                @Override
                public void apply(final Boolean gdprApplies,
                                  final Boolean hasConsent) {
                    if (gdprApplies) {
                        log.d("GDPR.APPLIES", "appOnboard", "SDK doesn't support it yet.");
                        log.d("ADS.CONSENT", "appOnboard", "SDK doesn't support it yet.");
                    }
                }
            };
            // Register the updater.
            gdprConsentUpdateHandlers.add(appOnboardGDPRConsentUpdater);
            // Initialize AppOnboard.
            final FutureTask<?> task = new FutureTask<Object>(new Runnable() {
                @Override
                public void run() {
                    // init and the log-only updater run together on the UI thread; the Future
                    // completes with appOnboard once both return.
                    AppOnboard.init(Common.call(activityGetter), appId, zones);
                    // Make the GDPR consent updater actual.
                    appOnboardGDPRConsentUpdater.apply(consentStatusHelper.gdprApplies, consentStatusHelper.hasConsent);
                }
            }, "appOnboard");
            Common.runOnUIThread(task);
            YLoggers.sdkConfiguration(log, "appOnboard", "l", "gluAds", "enabled", true);
            return task;
        }
    }

    /**
     * HyprMX needs API LOLLIPOP (21) and hyprMX.distributorId. Its Future is settable and is
     * completed only by the initialization listener, so it stays pending until HyprMX reports
     * success or failure.
     */
    private Future<?> createHyprMX(@NonNull final Callable<Activity> activityGetter,
                                   @NonNull final Map<String, Object> config,
                                   final ConsentStatusHelper consentStatusHelper,
                                   @NonNull final List<IAction2<Boolean, Boolean>> gdprConsentUpdateHandlers) {
        final Map<String, Object> disabled = configDisabled(config);
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        final String distributorID = ConfigUtil.getString(configSdk(config), "hyprMX.distributorId");
        // Initialize networks based on configuration.
        if (ConfigUtil.getBoolean(disabled, "hyprMX")) {
            YLoggers.sdkConfiguration(log, "hyprMX", "l", "gluAds", "enabled", false);
            return disabledFuture();
        } else if (!apiEnabled) {
            YLoggers.sdkConfiguration(log, "hyprMX", "l", "gluAds", "enabled", false,
                    "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return disabledFuture();
        } else if (TextUtils.isEmpty(distributorID)) {
            YLoggers.sdkConfiguration(log, "hyprMX", "l", "gluAds", "enabled", false,
                    "v", "HyprMX distributor ID is null or empty");
            return disabledFuture();
        } else {
            final Futures.SettableFuture ret = Futures.settable();
            // Create a gdpr consent status updater.
            final IAction2<Boolean, Boolean> hyprMXGDPRConsentUpdater = new IAction2<Boolean, Boolean>() {
                @Override
                public void apply(final Boolean gdprApplies,
                                  final Boolean hasConsent) {
                    if (gdprApplies) {
                        final FutureTask<?> updateConsent = new FutureTask<Object>(new Runnable() {
                            @Override
                            public void run() {
                                // When GDPR applies, the consent change is posted to the UI
                                // thread, and the value sent is read from consentStatusHelper when
                                // that task runs.
                                HyprMX.INSTANCE.setConsentStatus((consentStatusHelper.hasConsent)
                                        ? ConsentStatus.CONSENT_GIVEN
                                        : ConsentStatus.CONSENT_DECLINED);
                            }
                        }, "hyprMX");
                        Common.runOnUIThread(updateConsent);
                        log.d("GDPR.APPLIES", "hyprMX", "No getter provided by the SDK.");
                        log.d("ADS.CONSENT", "hyprMX", "No getter provided by the SDK.");
                    }
                }
            };
            // Register the updater.
            gdprConsentUpdateHandlers.add(hyprMXGDPRConsentUpdater);
            // Initialize HyprMX.
            // Unique installation ID, stored in the preferences.
            final SharedPreferences sharedPreferences = Common.call(activityGetter).getSharedPreferences("hyprmx_prefs", Context.MODE_PRIVATE);
            // A per-install identifier, read from hyprmx_prefs or, on first run, created with
            // Common.uuid and saved with apply, which writes asynchronously. Later runs reuse the
            // saved value as the user id given to HyprMX.
            String installationId = sharedPreferences.getString("installationId", null);
            if (installationId == null) {
                installationId = Common.uuid();
                sharedPreferences.edit().putString("installationId", installationId).apply();
            }
            log.d("HYPRMX.USER.ID", "id", installationId);
            // A final copy is needed because the anonymous Runnable below can capture only final
            // locals, and installationId is reassigned above.
            final String s = installationId;
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Initialization is posted to the UI thread, and the listener decides the
                    // Future's outcome. On success the updater is applied before ret is set to
                    // hyprMX; on failure ret carries a new Exception.
                    HyprMX.INSTANCE.initialize(Common.call(activityGetter), distributorID, s, new HyprMXIf.HyprMXInitializationListener() {
                        @Override
                        public void initializationComplete() {
                            // Make the GDPR consent updater actual.
                            hyprMXGDPRConsentUpdater.apply(consentStatusHelper.gdprApplies, consentStatusHelper.hasConsent);
                            YLoggers.sdkConfiguration(log, "hyprMX", "l", "gluAds", "enabled", true);
                            ret.set("hyprMX");
                        }

                        @Override
                        public void initializationFailed() {
                            final Exception e = new Exception("HyprMX SDK is not initialized.");
                            YLoggers.sdkConfigurationError(log, "hyprMX", "l", "gluAds", "e", e);
                            ret.setException(e);
                        }
                    });
                }
            });
            return ret;
        }
    }

    /**
     * UnityAds needs API JELLY_BEAN (16) and unityAds.gameId. initialize is given a null listener,
     * and the Future completes with unityAds when the UI-thread task returns.
     */
    @NonNull
    private Future<?> createUnityAds(@NonNull final Callable<Activity> activityGetter,
                                     @NonNull final Map<String, Object> config,
                                     final ConsentStatusHelper consentStatusHelper,
                                     @NonNull final List<IAction2<Boolean, Boolean>> gdprConsentUpdateHandlers) {
        final Map<String, Object> disabled = configDisabled(config);
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        final String gameId = ConfigUtil.getString(configSdk(config), "unityAds.gameId");
        // Initialize networks based on configuration.
        if (ConfigUtil.getBoolean(disabled, "unityAds")) {
            YLoggers.sdkConfiguration(log, "unityAds", "l", "gluAds", "enabled", false);
            return disabledFuture();
        } else if (!apiEnabled) {
            YLoggers.sdkConfiguration(log, "unityAds", "l", "gluAds", "enabled", false,
                    "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return disabledFuture();
        } else if (TextUtils.isEmpty(gameId)) {
            YLoggers.sdkConfiguration(log, "unityAds", "l", "gluAds", "enabled", false,
                    "v", "UnityAds gameId is null or empty");
            return disabledFuture();
        } else {
            // Create a gdpr consent status updater.
            final IAction2<Boolean, Boolean> unityGDPRConsentUpdater = new IAction2<Boolean, Boolean>() {
                @Override
                public void apply(final Boolean gdprApplies,
                                  final Boolean hasConsent) {
                    // Consent is written through Unity MetaData under gdpr.consent only when
                    // UnityAds reports itself initialized and GDPR applies; otherwise the call
                    // does nothing.
                    if (UnityAds.isInitialized() && gdprApplies) {
                        final MetaData gdprMetaData = new MetaData(Common.call(activityGetter));
                        gdprMetaData.set("gdpr.consent", hasConsent);
                        gdprMetaData.commit();
                        log.d("GDPR.APPLIES", "unityAds", "No getter provided by the SDK.");
                        log.d("ADS.CONSENT", "unityAds", "No getter provided by the SDK.");
                    }
                }
            };
            // Register the updater.
            gdprConsentUpdateHandlers.add(unityGDPRConsentUpdater);
            // Initialize UnityAds.
            final FutureTask<?> task = new FutureTask<Object>(new Runnable() {
                @Override
                public void run() {
                    UnityAds.initialize(Common.call(activityGetter), gameId, null);
                    // Make the GDPR consent updater actual.
                    unityGDPRConsentUpdater.apply(consentStatusHelper.gdprApplies, consentStatusHelper.hasConsent);
                }
            }, "unityAds");
            Common.runOnUIThread(task);
            YLoggers.sdkConfiguration(log, "unityAds", "l", "gluAds", "enabled", true);
            return task;
        }
    }

    /**
     * Vungle needs API ICE_CREAM_SANDWICH (14) and vungle.appId. It is started with the
     * application context directly on the worker thread, not through runOnUIThread, and its
     * settable Future is completed by the InitCallback.
     */
    @SuppressLint("Range")
    @NonNull
    private Future<?> createVungle(@NonNull final Context context,
                                   @NonNull final Map<String, Object> config,
                                   final ConsentStatusHelper consentStatusHelper,
                                   @NonNull final List<IAction2<Boolean, Boolean>> gdprConsentUpdateHandlers) {
        final Map<String, Object> disabled = configDisabled(config);
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        final String appId = ConfigUtil.getString(configSdk(config), "vungle.appId");
        // Initialize networks based on configuration.
        if (ConfigUtil.getBoolean(disabled, "vungle")) {
            YLoggers.sdkConfiguration(log, "vungle", "l", "gluAds", "enabled", false);
            return disabledFuture();
        } else if (!apiEnabled) {
            YLoggers.sdkConfiguration(log, "vungle", "l", "gluAds", "enabled", false,
                    "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return disabledFuture();
        } else if (TextUtils.isEmpty(appId)) {
            YLoggers.sdkConfiguration(log, "vungle", "l", "gluAds", "enabled", false,
                    "v", "Vungle AppID is null or empty");
            return disabledFuture();
        } else {
            final Futures.SettableFuture ret = Futures.settable();
            // Create a gdpr consent status updater.
            final IAction2<Boolean, Boolean> vungleGDPRConsentUpdater = new IAction2<Boolean, Boolean>() {
                @Override
                public void apply(final Boolean gdprApplies,
                                  final Boolean hasConsent) {
                    // Consent maps to OPTED_IN or OPTED_OUT and is sent only once Vungle reports
                    // initialized and GDPR applies. onSuccess applies the updater right after init
                    // for that reason.
                    if (Vungle.isInitialized() && gdprApplies) {
                        Vungle.updateConsentStatus((hasConsent
                                ? Vungle.Consent.OPTED_IN
                                : Vungle.Consent.OPTED_OUT), "");
                        log.d("GDPR.APPLIES", "vungle", "No getter provided by the SDK.");
                        log.d("ADS.CONSENT", "vungle", Vungle.getConsentStatus());
                    }
                }
            };
            // Register the updater.
            gdprConsentUpdateHandlers.add(vungleGDPRConsentUpdater);
            // Initialize Vungle.
            Vungle.init(appId, context, new InitCallback() {
                @Override
                public void onSuccess() {
                    // Make the GDPR consent updater actual.
                    vungleGDPRConsentUpdater.apply(consentStatusHelper.gdprApplies, consentStatusHelper.hasConsent);
                    YLoggers.sdkConfiguration(log, "vungle", "l", "gluAds", "enabled", true);
                    ret.set("vungle");
                }

                @Override
                public void onError(final Throwable throwable) {
                    YLoggers.sdkConfigurationError(log, "vungle", "l", "gluAds", "e", throwable);
                    ret.setException(throwable);
                }

                @Override
                public void onAutoCacheAdAvailable(final String placementId) {}
            });
            return ret;
        }
    }

    /**
     * Fyber needs API GINGERBREAD_MR1 (10) and both fyber.appId and fyber.securityToken. The same
     * two keys also gate createFyberOfferWallManager.
     */
    @NonNull
    private Future<?> createFyber(@NonNull final Callable<Activity> activityGetter,
                                  @NonNull final Map<String, Object> config,
                                  @Nullable final Map<String, Object> runtimeConfig,
                                  final boolean isDebug,
                                  final ConsentStatusHelper consentStatusHelper,
                                  @NonNull final List<IAction2<Boolean, Boolean>> gdprConsentUpdateHandlers) {
        final Map<String, Object> disabled = configDisabled(config);
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
        final String appId = ConfigUtil.getString(configSdk(config), "fyber.appId");
        final String securityToken = ConfigUtil.getString(configSdk(config), "fyber.securityToken");
        final String userIdentifier = ConfigUtil.getString(runtimeConfig, "userIdentifier");
        // Initialize networks based on configuration.
        if (ConfigUtil.getBoolean(disabled, "fyber")) {
            YLoggers.sdkConfiguration(log, "fyber", "l", "gluAds", "enabled", false);
            return disabledFuture();
        } else if (!apiEnabled) {
            YLoggers.sdkConfiguration(log, "fyber", "l", "gluAds", "enabled", false,
                    "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return disabledFuture();
        } else if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(securityToken)) {
            YLoggers.sdkConfiguration(log, "fyber", "l", "gluAds", "enabled", false,
                    "v", "Fyber app ID or sdk key is null or empty");
            return disabledFuture();
        } else {
            // Create a gdpr consent status updater.
            final IAction2<Boolean, Boolean> fyberGDPRConsentUpdater = new IAction2<Boolean, Boolean>() {
                @Override
                public void apply(final Boolean gdprApplies,
                                  final Boolean hasConsent) {
                    if (gdprApplies) {
                        User.setGdprConsent(hasConsent, Common.call(activityGetter));
                        log.d("GDPR.APPLIES", "fyber", "No getter provided by the SDK.");
                        log.d("ADS.CONSENT", "fyber", "No getter provided by the SDK.");
                    }
                }
            };
            // Register the updater.
            gdprConsentUpdateHandlers.add(fyberGDPRConsentUpdater);
            // Initialize Fyber.
            final FutureTask<?> task = new FutureTask<Object>(new Runnable() {
                @Override
                public void run() {
                    // Logging follows debug.all. The user id is set from runtime userIdentifier
                    // only when it is non-empty, and consent is applied after start in the same
                    // UI-thread task.
                    FyberLogger.enableLogging(isDebug);
                    final Fyber.Settings fyberSettings = Fyber.with(appId, Common.call(activityGetter))
                            .withSecurityToken(securityToken)
                            .start();
                    if (!TextUtils.isEmpty(userIdentifier)) {
                        fyberSettings.updateUserId(userIdentifier);
                    }
                    // Make the GDPR consent updater actual.
                    fyberGDPRConsentUpdater.apply(consentStatusHelper.gdprApplies, consentStatusHelper.hasConsent);
                }
            }, "fyber");
            Common.runOnUIThread(task);
            YLoggers.sdkConfiguration(log, "fyber", "l", "gluAds", "enabled", true);
            return task;
        }
    }

    /**
     * Checks the disabled flag first, then API level ICE_CREAM_SANDWICH_MR1 (15), then
     * appLovin.sdkKey, returning disabledFuture at the first one that fails.
     */
    @NonNull
    private Future<?> createAppLovin(@NonNull final Context context,
                                     @NonNull final Map<String, Object> config,
                                     @NonNull final CustomSettings customSettings,
                                     final boolean isDebug,
                                     final ConsentStatusHelper consentStatusHelper,
                                     @NonNull final List<IAction2<Boolean, Boolean>> gdprConsentUpdateHandlers) {
        // Check for disabled flags.
        if (ConfigUtil.getBoolean(configDisabled(config), "appLovin")) {
            YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", false);
            return disabledFuture();
        }
        // Check whether the required API level present.
        final boolean apiDisabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
        if (apiDisabled) {
            YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", false,
                    "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return disabledFuture();
        } else {
            final String sdkKey = ConfigUtil.getString(configSdk(config), "appLovin.sdkKey");
            // A non-empty key is stored in customSettings synchronously, before the UI-thread task
            // runs, so the managers sharing customSettings can read it once doCreateAdvertising
            // builds them.
            if (TextUtils.isEmpty(sdkKey)) {
                YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", false,
                        "v", "AppLovin SDK key is null or empty");
                return disabledFuture();
            } else {
                // Init AppLovin.
                customSettings.appLovinSdkKey = sdkKey;
                // Create a gdpr consent status updater.
                final IAction2<Boolean, Boolean> appLovinGDPRConsentUpdater = new IAction2<Boolean, Boolean>() {
                    @Override
                    public void apply(final Boolean gdprApplies,
                                      final Boolean hasConsent) {
                        if (gdprApplies) {
                            AppLovinPrivacySettings.setHasUserConsent(hasConsent, context);
                            log.d("GDPR.APPLIES", "appLovin", "No getter provided by the SDK.");
                            log.d("ADS.CONSENT", "appLovin", AppLovinPrivacySettings.hasUserConsent(context));
                        }
                    }
                };
                // Register the GDPR consent updater.
                gdprConsentUpdateHandlers.add(appLovinGDPRConsentUpdater);
                // Create an FutureTask to return.
                final FutureTask<?> task = new FutureTask<Object>(new Runnable() {
                    @Override
                    public void run() {
                        // Create the "al" cache directory when external storage can't be written.
                        try {
                            // -1 is PackageManager.PERMISSION_DENIED: without external-storage
                            // write permission, an al directory is created under the app cache
                            // dir. Any failure is only logged, so the SDK is still created.
                            if (context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == -1) {
                                File f = new File(context.getCacheDir(), "al");
                                f.mkdirs();
                            }
                        }
                        catch (Exception e) {
                            log.d("appLovin", "Exception", e.getMessage());
                        }

                        // Get AppLovin SDK instance.
                        final AppLovinSdk sdk = AppLovinSdk.getInstance(sdkKey, new AppLovinSdkSettings(), context);
                        sdk.setPluginVersion("MoPub-Certified-3.0.0");
                        sdk.getSettings().setVerboseLogging(isDebug);
                        // Make the GDPR consent updater actual.
                        appLovinGDPRConsentUpdater.apply(consentStatusHelper.gdprApplies, consentStatusHelper.hasConsent);
                    }
                }, "appLovin");
                // Run on UIThread.
                Common.runOnUIThread(task);
                YLoggers.sdkConfiguration(log, "appLovin", "l", "gluAds", "enabled", true);
                // Done.
                return task;
            }
        }
    }

    /**
     * Tapjoy needs API GINGERBREAD (9) and tapjoy.sdkKey. connect is called directly on the worker
     * thread with the current activity, and the settable Future is completed by the
     * TJConnectListener.
     */
    @NonNull
    private Future<?> createTapjoy(@NonNull final Callable<Activity> activityGetter,
                                   @NonNull final Map<String, Object> config,
                                   @Nullable final Map<String, Object> runtimeConfig,
                                   final boolean isDebug,
                                   final ConsentStatusHelper consentStatusHelper,
                                   @NonNull final List<IAction2<Boolean, Boolean>> gdprConsentUpdateHandlers) {
        final Map<String, Object> disabled = configDisabled(config);
        final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        final String sdkKey = ConfigUtil.getString(configSdk(config), "tapjoy.sdkKey");
        final String userIdentifier = ConfigUtil.getString(runtimeConfig, "userIdentifier");
        // Initialize networks based on configuration.
        if (ConfigUtil.getBoolean(disabled, "tapjoy")) {
            YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", false);
            return disabledFuture();
        } else if (!apiEnabled) {
            YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", false,
                    "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return disabledFuture();
        } else if (TextUtils.isEmpty(sdkKey)) {
            YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", false,
                    "v", "Tapjoy sdk key is null or empty");
            return disabledFuture();
        } else {
            final Futures.SettableFuture ret = Futures.settable();
            final Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
            // Tapjoy's connect-time logging follows debug.all.
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", isDebug);
            // Create a gdpr consent status updater.
            final IAction2<Boolean, Boolean> tapjoyGDPRConsentUpdater = new IAction2<Boolean, Boolean>() {
                @Override
                public void apply(final Boolean gdprApplies,
                                  final Boolean hasConsent) {
                    // Nothing is sent until Tapjoy is connected. Then subjectToGDPR always gets
                    // the applies flag, and the consent string 1 or 0 is set only while GDPR
                    // applies.
                    if (Tapjoy.isConnected()) {
                        // Always set the subject to gdpr.
                        Tapjoy.subjectToGDPR(gdprApplies);
                        // If it applies set the consent flag as well.
                        if (gdprApplies) {
                            Tapjoy.setUserConsent((hasConsent) ? "1" : "0");
                            log.d("GDPR.APPLIES", "tapjoy", "No getter provided by the SDK.");
                            log.d("ADS.CONSENT", "tapjoy", "No getter provided by the SDK.");
                        }
                    }
                }
            };
            // Register the updater.
            gdprConsentUpdateHandlers.add(tapjoyGDPRConsentUpdater);
            // Initialize Tapjoy.
            Tapjoy.connect(Common.call(activityGetter), sdkKey, connectFlags, new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    // Make the GDPR consent updater actual.
                    tapjoyGDPRConsentUpdater.apply(consentStatusHelper.gdprApplies, consentStatusHelper.hasConsent);
                    YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", true);
                    // ret is completed before the debug flag, user id, activity and session start
                    // are set, so code waiting on the Future can resume before startSession has
                    // been called.
                    ret.set("tapjoy");
                    Tapjoy.setDebugEnabled(isDebug);
                    if (!TextUtils.isEmpty(userIdentifier)) {
                        Tapjoy.setUserID(userIdentifier);
                    }
                    // Pass the current activity to Tapjoy.
                    Tapjoy.setActivity(Common.call(activityGetter));
                    // Start the session.
                    Tapjoy.startSession();
                }

                @Override
                public void onConnectFailure() {
                    final Exception e = new Exception("Tapjoy SDK is not initialized.");
                    YLoggers.sdkConfigurationError(log, "tapjoy", "l", "gluAds", "e", e);
                    ret.setException(e);
                }
            });
            return ret;
        }
    }

    /**
     * MoPub gets no Future on the KillSwitch; its completion is only logged by
     * onMoPubInitialization. The default ad unit is picked synchronously, so a config with no
     * MoPub mapping throws here, while the SDK work is posted to the UI thread. The activity is
     * fetched once, on the worker thread, and that instance is used for init and the lifecycle
     * calls.
     */
    private void initializeMoPub(@NonNull final Callable<Activity> activityGetter,
                                 @NonNull final Map<String, Object> config,
                                 @Nullable final Map<String, Object> runtimeConfig,
                                 final boolean isTablet,
                                 @NonNull final KillSwitch killSwitch,
                                 @NonNull final DebugSettings debugSettings,
                                 @NonNull final CustomSettings customSettings,
                                 final ConsentStatusHelper consentStatusHelper,
                                 @NonNull final List<IAction2<Boolean, Boolean>> gdprConsentUpdateHandlers) {
        // Check MoPub is not disabled.
        if (ConfigUtil.getBoolean(configDisabled(config), "moPub")) {
            YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "enabled", false);
        } else {
            final boolean apiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
            if (!apiEnabled) {
                YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "enabled", false,
                        "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            } else {
                final String defaultAdUnitId = getAnyMoPubAdUnitId(config, isTablet);
                // Handle MoPub.
                final Map<String, Object> rtConfig = Common.createMap();
                if (runtimeConfig != null) {
                    rtConfig.putAll(runtimeConfig);
                }
                // Create a scoped activity.
                final Activity activity = Common.call(activityGetter);
                // Create a MoPub GDPR consent status updater.
                final IAction2<Boolean, Boolean> mopubGDPRConsentUpdater = new IAction2<Boolean, Boolean>() {
                    @Override
                    public void apply(final Boolean gdprApplies,
                                      final Boolean hasConsent) {
                        // Consent is applied only after MoPub reports initialized and a
                        // PersonalInfoManager exists. Grant or revoke follows hasConsent, then
                        // forceGdprApplies marks GDPR as applying.
                        if (MoPub.isSdkInitialized()) {
                            final PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
                            if (personalInfoManager != null && gdprApplies) {
                                if (hasConsent) {
                                    personalInfoManager.grantConsent();
                                } else {
                                    personalInfoManager.revokeConsent();
                                }
                                personalInfoManager.forceGdprApplies();
                                log.d("GDPR.APPLIES", "moPub", personalInfoManager.gdprApplies());
                                log.d("ADS.CONSENT", "moPub", personalInfoManager.canCollectPersonalInformation());
                            }
                        }
                    }
                };
                // Register the GDPR consent status updater.
                gdprConsentUpdateHandlers.add(mopubGDPRConsentUpdater);
                // Run on UIThread.
                Common.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // If MoPub is already initialized, for example after a reconfiguration in
                        // the same process, initializeSdk is skipped and only the lifecycle and
                        // consent steps run.
                        if (MoPub.isSdkInitialized()) {
                            onMoPubInitialization(activity, consentStatusHelper, mopubGDPRConsentUpdater);
                        } else {
                            final SdkConfiguration.Builder builder =
                                    new SdkConfiguration.Builder(defaultAdUnitId)
                                            .withMediationSettings(new MoPubRewardedInterstitialManager.VideoAdsMediationSettings(killSwitch, debugSettings, customSettings));
                            // Add AdvancedBidders.
                            if (!isComponentDisabled(config, "advancedBidding", null)) {
                                if (!isComponentDisabled(config, "adColony", "advancedBidding")) {
                                    builder.withAdvancedBidder(AdColonyAdvancedBidder.class);
                                }
                                if (!isComponentDisabled(config, "facebookAudienceNetwork", "advancedBidding")) {
                                    builder.withAdvancedBidder(FacebookAdvancedBidder.class);
                                }
                                if (!isComponentDisabled(config, "tapjoy", "advancedBidding")) {
                                    builder.withAdvancedBidder(TapjoyAdvancedBidder.class);
                                }
                            }
                            final SdkConfiguration sdkConfiguration = builder.build();
                            // The listener runs the same completion path as the
                            // already-initialized branch above.
                            MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
                                @Override
                                public void onInitializationFinished() {
                                    onMoPubInitialization(activity, consentStatusHelper, mopubGDPRConsentUpdater);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Forwards onCreate, onStart and onResume for the activity captured in initializeMoPub, in
     * lifecycle order. It then applies the current consent, so grant or revoke happens only once
     * MoPub is up.
     */
    private void onMoPubInitialization(Activity activity,
                                       final ConsentStatusHelper consentStatusHelper,
                                       final IAction2<Boolean, Boolean> mopubGDPRConsentUpdater) {
        MoPub.onCreate(activity);
        MoPub.onStart(activity);
        MoPub.onResume(activity);
        // Make the GDPR consent updater actual.
        mopubGDPRConsentUpdater.apply(consentStatusHelper.gdprApplies, consentStatusHelper.hasConsent);
        YLoggers.sdkConfiguration(log, "moPub", "l", "gluAds", "enabled", true);
    }
}
