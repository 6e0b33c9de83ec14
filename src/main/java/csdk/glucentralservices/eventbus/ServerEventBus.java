/*
 * Java side of a native event bus: each operation forwards to a static native method, together
 * with the long handle obtained once from shared(). Tokens cross the boundary as boxed Long
 * values, and null stands for 0. Outgoing events are flattened to channel, action and sender
 * strings plus their data as JSON. Incoming ones reach the static handleEvent with an
 * EventHandlerData, have their JSON parsed back into a map, and go to the Java handler. Handler
 * failures are reported back through publishError and a result code.
 */
package csdk.glucentralservices.eventbus;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;

public class ServerEventBus
    implements IServerEventBus
{
    public static IServerEventBus getShared()
    {
        return SHARED;
    }

    @Override
    public Object globalToken()
    {
        return mGlobalToken;
    }

    @Override
    public Object subscribe(final Object token, final String id, final Collection<String> channels, final IServerEventHandler eventHandler)
    {
        // A null collection stays null for the native call; otherwise the channels are copied into
        // an array in the collection's iteration order.
        final String[] arrChannels;
        if (channels != null){
            arrChannels = new String[channels.size()];
            channels.toArray(arrChannels);
        }
        else {
            arrChannels = null;
        }
        // Pairs this bus with the handler; doHandleEvent later calls hData.handler and passes it
        // hData.eventBus.
        final EventHandlerData hData = new EventHandlerData(this, eventHandler);
        final long retToken = subscribe(mEventBus, nativeTokenFromToken(token), mMIDHandleEvent, id, arrChannels, hData);
        return tokenFromNativeToken(retToken);
    }

    @Override
    public void unsubscribe(Object token)
    {
        unsubscribe(mEventBus, nativeTokenFromToken(token));
    }

    @Override
    public void publish(final Object t, final Map<String, Object> evt)
    {
        String channel = null;
        String action = null;
        String sender = null;

        String jsonData = null;

        try {
            if (evt != null) {
                channel = (String) evt.get("channel");
                action = (String) evt.get("action");
                sender = (String) evt.get("sender");

                // Any failure while reading the event is reported through publishError with the
                // fields read so far, and nothing is published. Such failures include a non-String
                // field, or data that is not a Map or cannot be converted to JSON. For example, if
                // action is not a String, channel is kept while action and sender stay null.
                final Map<String, Object> data = (Map<String, Object>) evt.get("data");
                if (data != null) {
                    jsonData = CollectionUtil.toJSON(data);
                }
            }
        }
        catch (Exception e) {
            publishError(mEventBus, nativeTokenFromToken(t), null, e, channel, action, sender, null);
            return;
        }

        // A null evt is published with channel, action, sender and JSON data all null.
        publish(mEventBus, nativeTokenFromToken(t), channel, action, sender, jsonData);
    }

    private ServerEventBus(long eventBus) {
        mEventBus = eventBus;
        mMIDHandleEvent = getMIDHandleEvent();
        mGlobalToken = tokenFromNativeToken(globalToken(eventBus));
    }

    private static ServerEventBus createShared()
    {
        // A failed load is not reported here; the shared() call below then throws
        // UnsatisfiedLinkError, which leaves this class uninitialized.
        try {
            System.loadLibrary("glucentralservices");
        }
        catch (UnsatisfiedLinkError e) {
            // Ignore
        }

        final long eventBus = shared();
        return new ServerEventBus(eventBus);
    }

    private static int handleEvent(long eventBus, long token, String id, String channel, String action, String sender, String jsonData, EventHandlerData hData)
    {
        int ret;
        try {
            ret = doHandleEvent(eventBus, token, id, channel, action, sender, jsonData, hData);
        }
        catch (Exception e) {
            // Catches whatever doHandleEvent lets through and reports it with error class
            // "critical". A handler's own exception is handled inside doHandleEvent instead.
            publishError(eventBus, token, id, "critical", e.getMessage(), channel, action, sender, jsonData);
            ret = RES_ERROR;
        }

        return ret;
    }

    private static int doHandleEvent(long eventBus, long token, String id, String channel, String action, String sender, String jsonData, EventHandlerData hData) throws Exception
    {
        Map<String, Object> data = null;
        // Null or empty JSON gives null data. JSON that cannot be parsed returns 2 without calling
        // the handler or publishing an error.
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                data = CollectionUtil.parseJSON(jsonData);
            }
            catch (JSONException e) {
                return RES_BAD_JSON_DATA;
            }
        }

        final Map<String, Object> m = new ServerEvent(channel, action, sender, data);
        int ret;

        try {
            hData.handler.handleEvent(hData.eventBus, tokenFromNativeToken(token), id, m);
            ret = RES_OK;
        }
        catch (Exception e) {
            publishError(eventBus, token, id, e, channel, action, sender, jsonData);
            ret = RES_ERROR;
        }

        return ret;
    }

    private static Object tokenFromNativeToken(final long nativeToken)
    {
        return nativeToken;
    }

    private static long nativeTokenFromToken(final Object t)
    {
        // Any token that is neither null nor a Long throws ClassCastException.
        return (t != null) ? (Long) t : 0;
    }

    private static void publishError(long eventBus, long token, String id, Throwable error, String origChannel, String origAction, String origSender, String origJSONData)
    {
        publishError(eventBus, token, id, error.getClass().getName(), error.getMessage(), origChannel, origAction, origSender, origJSONData);
    }

    private static native long shared();
    private static native long getMIDHandleEvent();
    private static native long globalToken(long eventBus);
    private static native long subscribe(long eventBus, long token, long handleEventMID, String id, String[] channels, EventHandlerData eventHandler);
    private static native void unsubscribe(long eventBus, long token);
    private static native void publish(long eventBus, long t, String channel, String action, String sender, String jsonData);
    private static native void publishError(long eventBus, long token, String id, String errorClass, String errorMessage, String origChannel, String origSubject, String origSender, String origJSONData);

    /**
     * Result codes returned by handleEvent: 0 when the handler ran, 2 for unparseable JSON, 3 for
     * any reported error.
     */
    private static final int RES_OK = 0;
    private static final int RES_BAD_JSON_DATA = 2;
    private static final int RES_ERROR = 3;

    private static final ServerEventBus SHARED;

    private final long mMIDHandleEvent;
    private final long mEventBus;
    private final Object mGlobalToken;

    static {
        SHARED = createShared();
    }
}
