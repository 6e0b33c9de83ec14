/*
 * Publishes a configuration request carrying the default config, then waits for a reconfigure
 * event on the SDK channel or, if a timeout is given, a delayed run on the UI thread. It calls the
 * init function with whichever config arrives first. subscribe must run before requestConfig
 * because it stores the token that publish and unsubscribe use. A lock-guarded flag ensures the
 * init function runs at most once, even when both paths fire.
 */
package csdk.gluads.eventbus;

import android.text.TextUtils;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.IAction2;

import java.util.Collections;
import java.util.Map;

public class ConfigGetterEventHandler implements GluEventBus.IEventHandler
{
    private static final String CHANNEL_SDK = "#csdk.gluAds";
    private static final String ID_HANDLER = "@csdk.gluAds.configGetter";
    private final GluEventBus mEventBus;
    private final IAction2<String, String> mInitFn;
    private final String mDefaultConfig;
    /**
     * Token returned by the bus subscription; null when the bus is disconnected.
     */
    private Object mToken;
    /**
     * Set to true by the first initOnce call and never reset.
     */
    private boolean mut_initialized;

    private ConfigGetterEventHandler(GluEventBus eventBus, IAction2<String, String> initFn, String defaultConfig)
    {
        mEventBus = eventBus;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
    }

    public static ConfigGetterEventHandler subscribe(GluEventBus eventBus, Object token, IAction2<String, String> initFn, String defaultConfig)
    {
        final ConfigGetterEventHandler ret = new ConfigGetterEventHandler(eventBus, initFn, defaultConfig);
        ret.mToken = eventBus.subscribe(token, ID_HANDLER, Collections.singletonList(CHANNEL_SDK), ret);
        return ret;
    }

    public void requestConfig(long timeoutMS)
    {
        final Map<String, Object> data = Collections.singletonMap("jsonConfig", (Object) mDefaultConfig);
        GluEventBus.Event evt = new GluEventBus.Event(CHANNEL_SDK + ".evt", "configRequested", null, data);
        mEventBus.publish(mToken, evt);

        // A timeout of zero or less schedules no fallback, so init then depends only on a
        // reconfigure event arriving.
        if (timeoutMS > 0)
        {
            Common.runOnUIThreadDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    initOnce(mDefaultConfig, "app-timeout");
                    onDestroy();
                }
            }, timeoutMS);
        }
    }

    public void onDestroy()
    {
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt) throws Exception
    {
        // Other events are ignored, such as the unsubscribed notice that a disconnected bus sends
        // on its own channel.
        if (TextUtils.equals(evt.channel, CHANNEL_SDK) && TextUtils.equals(evt.action, "reconfigure"))
        {
            String config, source;
            String jsonConfig = ConfigUtil.getString(evt.data, "jsonConfig");
            // A null or empty jsonConfig falls back to the default config with source "app".
            if (!TextUtils.isEmpty(jsonConfig))
            {
                config = jsonConfig;
                source = ConfigUtil.getString(evt.data, "source");
            }
            else
            {
                config = mDefaultConfig;
                source = "app";
            }

            initOnce(config, source);
            eventBus.unsubscribe(token);
        }
    }

    private void initOnce(String jsonConfig, String source)
    {
        boolean initialized;
        // Reading and setting the flag in one locked step means that if the timeout and a
        // reconfigure event race, only the first caller sees false. The init function itself is
        // then called outside the lock.
        synchronized (this)
        {
            initialized = mut_initialized;
            mut_initialized = true;
        }

        if (!initialized)
        {
            mInitFn.apply(jsonConfig, source);
        }
    }
}
