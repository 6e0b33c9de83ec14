/*
 * Connects an advertising implementation to the event bus in both directions. Incoming resume,
 * pause and destroy on the lifecycle channel, and user ID, GDPR consent and reward-list updates on
 * the SDK channel, are forwarded to IAdvertising; other channels and actions are ignored.
 * Outgoing, it publishes an initialized notice, a reward config request, placement results and
 * rewards. Each is tagged with the token stored by subscribe, so subscribe must come first.
 */
package csdk.gluads.eventbus;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import csdk.gluads.IAdvertising;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.RewardUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GluAdsEventHandler implements GluEventBus.IEventHandler
{
    private static final String CHANNEL_SDK = "#csdk.gluAds";
    private static final String CHANNEL_GLOBAL_SDK = "#sdk";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAds.evt";
    private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle";
    private static final String ID_HANDLER = "@csdk.gluAds";

    private final GluEventBus mEventBus;
    private final IAdvertising mAdvertising;
    private Object mToken;

    private GluAdsEventHandler(GluEventBus eventBus, IAdvertising advertising)
    {
        mEventBus = eventBus;
        mAdvertising = advertising;
    }

    public static GluAdsEventHandler subscribe(GluEventBus eventBus, Object token, IAdvertising advertising)
    {
        GluAdsEventHandler ret = new GluAdsEventHandler(eventBus, advertising);
        // All three channels share one subscription and one token.
        List<String> channels = Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK);
        ret.mToken = eventBus.subscribe(token, ID_HANDLER, channels, ret);
        return ret;
    }

    public void onInit(String version)
    {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAds");
        data.put("version", version);
        // This notice goes to the global "#sdk.evt" channel, not the SDK event channel used by the
        // other publishes.
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, data));
    }

    public void onDestroy()
    {
        mEventBus.unsubscribe(mToken);
    }

    public void requestRewardConfig(String defaultRewardConfig)
    {
        final Map<String, Object> data = Collections.singletonMap("rewardConfig", (Object) defaultRewardConfig);
        GluEventBus.Event evt = new GluEventBus.Event(CHANNEL_SDK_EVT, "rewardConfigRequested", null, data);
        mEventBus.publish(mToken, evt);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt)
    {
        Map<String, Object> data = evt.data;
        // Comparing with the constant on the left keeps a null channel from throwing.
        if (CHANNEL_LIFECYCLE.equals(evt.channel))
        {
            switch (evt.action)
            {
                case "resume":
                    mAdvertising.onResume();
                    break;
                case "pause":
                    mAdvertising.onPause();
                    break;
                case "destroy":
                    mAdvertising.destroy();
                    break;
            }
        }
        else if (CHANNEL_SDK.equals(evt.channel))
        {
            switch (evt.action){
                case "setUserID":
                    setUserIdentifier(data);
                    break;
                case "updateGDPRConsentStatus":
                    // Missing flags are read as false.
                    Boolean gdprApplies = ConfigUtil.getBoolean(data, "gdprApplies", false);
                    Boolean hasConsent = ConfigUtil.getBoolean(data, "hasConsent", false);
                    mAdvertising.internal_updateGDPRConsent(gdprApplies, hasConsent);
                    break;
                case "updateRewardList":
                    Map<String, Reward> placementToRewardMapping =
                            RewardUtil.parseRewardListFromConfig(data);
                    mAdvertising.internal_updateRewardList(placementToRewardMapping);
                    break;
            }
        }
    }

    /**
     * Maps a placement status and error to one bus action. loadFinished becomes
     * advertisementFailedToLoad when there is an error and advertisementLoaded when there is none.
     * showStarted, showFinished and clicked map only when error is null. Any other status, or an
     * errored show or click, leaves action null and nothing is published; for example, showStarted
     * with an error publishes nothing.
     */
    public void onPlacementEvent(@NonNull PlacementEvent event)
    {
        Map<String, Object> data = Common.createMap();
        data.put("placement", event.placement);
        data.put("network", "moPub");
        data.put("adType", event.advertisementType);
        // The extra key is present only when the event carries extra data.
        if (event.extra != null)
        {
            data.put("extra", event.extra);
        }

        // The no-argument constructor leaves action null until a branch below sets it.
        GluEventBus.Event evt = new GluEventBus.Event();
        evt.channel = CHANNEL_SDK_EVT;
        // status must be non-null, since equals is called on it.
        if (event.status.equals("loadFinished"))
        {
            if (event.error != null)
            {
                evt.action = "advertisementFailedToLoad";
            }
            else
            {
                evt.action = "advertisementLoaded";
            }
        }
        else if (event.status.equals("showStarted"))
        {
            if (event.error == null)
            {
                evt.action = "advertisementShown";
            }
        }
        else if (event.status.equals("showFinished"))
        {
            if (event.error == null)
            {
                evt.action = "advertisementDismissed";
            }
        }
        else if (event.status.equals("clicked"))
        {
            if (event.error == null)
            {
                evt.action = "advertisementClicked";
            }
        }

        // TextUtils.isEmpty treats null as empty, so an unset action skips the publish.
        if (!TextUtils.isEmpty(evt.action))
        {
            evt.data = data;
            mEventBus.publish(mToken, evt);
        }
    }

    /**
     * Publishes the reward's placement, ad type, item and amount as a rewardReceived event on the
     * SDK event channel.
     */
    public void onRewardReceived(@NonNull Reward reward)
    {
        Map<String, Object> data = Common.createMap();
        data.put("placement", reward.placement);
        data.put("network", "moPub");
        data.put("adType", reward.advertisementType);
        data.put("item", reward.item);
        data.put("amount", reward.amount);

        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "rewardReceived", null, data));
    }

    private void setUserIdentifier(Map<String, Object> data)
    {
        // A missing id leaves the user identifier unchanged; the second argument is always passed
        // as null.
        String useId = ConfigUtil.getString(data, "id");
        if (useId != null)
        {
            mAdvertising.setUserIdentifier(ConfigUtil.getString(data, "id"), null);
        }
    }
}
