/*
 * Exposes one process-wide event bus, SHARED, which the static initializer picks once. It is a
 * RealEventBus over the server bus when that loads, and otherwise the disconnected bus. The
 * disconnected bus answers subscribe with an immediate "unsubscribed" event and ignores publish
 * and unsubscribe. Events travel as Event objects, which are read-only Map views over four public
 * fields, so the server side can read them with get("channel") and the like. RealEventBus rebuilds
 * an Event from each incoming server map before calling the caller's handler, and passes itself as
 * the bus. GLOBAL_TOKEN comes from whichever bus was chosen.
 */
package csdk.glucentralservices.eventbus;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class GluEventBus
{
    /**
     * This is initialized before the static block, which comes later in the file, so the fallback
     * branch there sees a non-null value. If it were placed below that block, SHARED could be null
     * and the globalToken call would fail.
     */
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();
    public static final GluEventBus SHARED;
    public static final Object GLOBAL_TOKEN;

    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";
    /**
     * Every Event uses this as its key set, so each event reports the same four keys whatever its
     * field values.
     */
    private static final Set<String> KEYS = createKeys();

    protected GluEventBus() {
    }

    public abstract boolean isConnected();
    public abstract Object subscribe(Object token, String id, Collection<String> channels, IEventHandler eventHandler);
    public abstract void unsubscribe(Object token);
    public abstract void publish(Object t, Event evt);
    /**
     * The static initializer calls this once on the chosen bus to fill GLOBAL_TOKEN.
     */
    protected abstract Object globalToken();

    public interface IEventHandler
    {
        void handleEvent(GluEventBus eventBus, Object token, String id, Event evt) throws Exception;
    }

    /**
     * Map keys map onto the public fields at the end of this class. Since get reads the fields on
     * each call, the map follows later field changes, while writes through the Map interface throw
     * UnsupportedOperationException.
     */
    public static class Event
        implements Map<String, Object>
    {
        public Event()
        {
        }

        public Event(final String channel, final String action, final String sender, final Map<String, Object> data)
        {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        @Override
        public int size()
        {
            // This is always 4, even when every field is null, so isEmpty never returns true.
            return keySet().size();
        }

        @Override
        public boolean isEmpty()
        {
            return size() == 0;
        }

        @Override
        public boolean containsKey(final Object key)
        {
            // This is true for the four names regardless of value. For example,
            // containsKey("data") is true even when data is null, while get("data") then returns
            // null.
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(final Object value)
        {
            return values().contains(value);
        }

        @Override
        public Object get(final Object key)
        {
            // An unknown key or a null key yields null, the same as a known key whose field is
            // null.
            Object ret = null;
            if (key != null) {
                if (key.equals(EVT_CHANNEL)) {
                    ret = channel;
                }
                else if (key.equals(EVT_ACTION)) {
                    ret = action;
                }
                else if (key.equals(EVT_SENDER)) {
                    ret = sender;
                }
                else if (key.equals(EVT_DATA)) {
                    ret = data;
                }
            }

            return ret;
        }

        @Override
        public Object put(final String key, final Object value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(final Object key)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(@NonNull final Map<? extends String, ?> m)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear()
        {
            throw new UnsupportedOperationException();
        }

        @NonNull
        @Override
        public Set<String> keySet()
        {
            return KEYS;
        }

        @NonNull
        @Override
        public Collection<Object> values()
        {
            // The values come in the fixed order channel, action, sender, data. A new fixed-size
            // list is built on each call, so adding or removing throws.
            return Arrays.asList(new Object[] { channel, action, sender, data });
        }

        @NonNull
        @Override
        public Set<Entry<String, Object>> entrySet()
        {
            // A new set is built per call, holding immutable entries with the current values, so
            // changing the set does not change the event.
            final Set<Entry<String, Object>> ret = new HashSet<Entry<String, Object>>();
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));

            return ret;
        }

        public String channel;
        public String action;
        public String sender;
        public Map<String, Object> data;
    }

    static {
        // If resolving ServerEventBus raises a linkage error, such as NoClassDefFoundError, an
        // UnsatisfiedLinkError for a native core that isn't there, or ExceptionInInitializerError,
        // the bus falls back to the disconnected one.
        GluEventBus eventBus;
        try {
            IServerEventBus seb = ServerEventBus.getShared();
            eventBus = new RealEventBus(seb);
        }
        catch (LinkageError e) {
            eventBus = DISCONNECTED;
        }

        SHARED = eventBus;
        GLOBAL_TOKEN = SHARED.globalToken();
    }

    private static Set<String> createKeys()
    {
        final Set<String> ret = new HashSet<String>();
        ret.add(EVT_CHANNEL);
        ret.add(EVT_ACTION);
        ret.add(EVT_SENDER);
        ret.add(EVT_DATA);

        return ret;
    }

    private static class DisconnectedEventBus
        extends GluEventBus
    {
        @Override
        public boolean isConnected()
        {
            return false;
        }

        @Override
        public Object subscribe(final Object token, final String id, final Collection<String> channels, final IEventHandler eventHandler)
        {
            // With no handler, nothing is reported. A given handler is told at once, on the
            // caller's thread, that it is unsubscribed, with channel "#me", sender
            // "@eb.disconnected" and null data. Any exception it throws is logged, not rethrown.
            if (eventHandler != null) {
                try {
                    eventHandler.handleEvent(
                            this,
                            token,
                            id,
                            new Event(
                                    "#me",
                                    "unsubscribed",
                                    "@eb.disconnected",
                                    null));
                }
                catch (Exception e) {
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
                }
            }

            return null;
        }

        @Override
        public void unsubscribe(Object token)
        {
        }

        @Override
        public void publish(final Object t, final Event evt)
        {
        }

        @Override
        protected Object globalToken()
        {
            // Makes GLOBAL_TOKEN the same object as DISCONNECTED when the fallback is chosen.
            return this;
        }
    }

    private static class RealEventBus
        extends GluEventBus
    {
        public RealEventBus(final IServerEventBus eventBus) {
            mEventBus = eventBus;
        }

        @Override
        public boolean isConnected()
        {
            return true;
        }

        @Override
        public Object subscribe(final Object token, final String id, final Collection<String> channels, final IEventHandler eventHandler)
        {
            final IServerEventHandler seh;
            // Adapts the caller's handler to the server interface; a null handler is passed on as
            // null.
            if (eventHandler != null) {
                seh = new IServerEventHandler() {
                    @Override
                    public void handleEvent(IServerEventBus eventBus, Object token, String id, Map<String, Object> servEvt) throws Exception
                    {
                        Event evt = null;
                        // A null server event reaches the caller's handler as a null Event. The
                        // casts throw ClassCastException if the map holds a non-String channel,
                        // action or sender, or data that is not a Map. That exception leaves this
                        // handleEvent like one thrown by the handler.
                        if (servEvt != null) {
                            evt = new Event();
                            evt.channel = (String) servEvt.get(EVT_CHANNEL);
                            evt.action = (String) servEvt.get(EVT_ACTION);
                            evt.sender = (String) servEvt.get(EVT_SENDER);
                            evt.data = (Map<String, Object>) servEvt.get(EVT_DATA);
                        }
                        // The handler gets this wrapper rather than the server bus the event came
                        // from.
                        eventHandler.handleEvent(RealEventBus.this, token, id, evt);
                    }
                };
            }
            else {
                seh = null;
            }
            // The token comes back from the server bus unchanged and is what unsubscribe later
            // takes.
            return mEventBus.subscribe(token, id, channels, seh);
        }

        @Override
        public void unsubscribe(Object token)
        {
            mEventBus.unsubscribe(token);
        }

        @Override
        public void publish(final Object t, final Event evt)
        {
            // Event is itself a Map, so the server bus reads its four fields through get.
            mEventBus.publish(t, evt);
        }

        @Override
        protected Object globalToken()
        {
            return mEventBus.globalToken();
        }

        private final IServerEventBus mEventBus;
    }
}
