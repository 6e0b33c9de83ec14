/*
 * Wraps a shared server event bus behind an abstract facade. At class load it picks a connected
 * implementation, or a disconnected one that ignores publish and unsubscribe when the server bus
 * classes cannot be linked. Outgoing Event objects are handed to the server bus as maps, since
 * Event is a read-only Map view of its four fields. Incoming map events are rebuilt into Event
 * objects before they reach an IEventHandler. Static fields initialize in textual order, so
 * DISCONNECTED must precede SHARED, and SHARED must precede GLOBAL_TOKEN.
 */
package csdk.gluads.eventbus;

import android.support.annotation.NonNull;
import android.util.Log;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.IServerEventHandler;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class GluEventBus
{
    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";
    /**
     * Declared before SHARED because createEventBus can return it; if it were placed after, SHARED
     * would be null on a linkage failure.
     */
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();
    public static final GluEventBus SHARED = createEventBus();
    /**
     * The four key names shared by every Event; keySet returns this set itself.
     */
    private static final Set<String> KEYS = createKeys();
    /**
     * On a disconnected bus this is the DISCONNECTED instance itself.
     */
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();

    public abstract boolean isConnected();

    public abstract Object subscribe(Object token, String id, Collection<String> channels, IEventHandler handler);
    public abstract void unsubscribe(Object token);

    public abstract void publish(Object token, Event evt);

    protected abstract Object globalToken();

    private static GluEventBus createEventBus()
    {
        GluEventBus bus;
        try
        {
            IServerEventBus eventBus = ServerEventBus.getShared();
            bus = new RealEventBus(eventBus);
        }
        catch (LinkageError e)
        {
            bus = DISCONNECTED;
        }

        return bus;
    }

    private static Set<String> createKeys()
    {
        Set<String> ret = new HashSet<>();
        ret.add(EVT_CHANNEL);
        ret.add(EVT_ACTION);
        ret.add(EVT_SENDER);
        ret.add(EVT_DATA);
        return ret;
    }

    private static class RealEventBus extends GluEventBus
    {
        private final IServerEventBus mEventBus;

        public RealEventBus(IServerEventBus eventBus)
        {
            mEventBus = eventBus;
        }

        public boolean isConnected()
        {
            return true;
        }

        public Object subscribe(Object token, String id, Collection<String> channels, final IEventHandler handler)
        {
            // A null handler subscribes with a null server handler.
            IServerEventHandler seh = null;
            if (handler != null)
            {
                seh = new IServerEventHandler()
                {
                    public void handleEvent(IServerEventBus eventBus, Object token, String id, Map<String, Object> servEvt) throws Exception
                    {
                        Event evt = null;
                        if (servEvt != null)
                        {
                            evt = new Event();
                            // Values are cast directly, so a non-String channel, action or sender,
                            // or a non-Map data value, throws ClassCastException inside the
                            // handler call.
                            evt.channel = (String) servEvt.get(EVT_CHANNEL);
                            evt.action = (String) servEvt.get(EVT_ACTION);
                            evt.sender = (String) servEvt.get(EVT_SENDER);
                            evt.data = (Map<String, Object>) servEvt.get(EVT_DATA);
                        }

                        // Passing the wrapper rather than the server bus lets handlers call
                        // unsubscribe or publish through the same facade.
                        handler.handleEvent(RealEventBus.this, token, id, evt);
                    }
                };
            }

            return mEventBus.subscribe(token, id, channels, seh);
        }

        public void unsubscribe(Object token)
        {
            mEventBus.unsubscribe(token);
        }

        public void publish(Object token, Event evt)
        {
            // Event implements Map, so it is published as is, with no conversion.
            mEventBus.publish(token, evt);
        }

        protected Object globalToken()
        {
            return mEventBus.globalToken();
        }
    }

    private static class DisconnectedEventBus extends GluEventBus
    {
        public boolean isConnected()
        {
            return false;
        }

        /**
         * Notifies the handler at once with an unsubscribed event on the "#me" channel and returns
         * a null token; an exception from the handler is logged, not rethrown.
         */
        public Object subscribe(Object token, String id, Collection<String> channels, IEventHandler handler)
        {
            if (handler != null)
            {
                try
                {
                    handler.handleEvent(this, token, id, new Event("#me", "unsubscribed", "@eb.disconnected", null));
                }
                catch (Exception e)
                {
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
                }
            }

            return null;
        }

        public void unsubscribe(Object token) { }

        public void publish(Object token, Event evt) { }

        protected Object globalToken()
        {
            return this;
        }
    }

    public static class Event implements Map<String, Object>
    {
        public String channel;
        public String action;
        public String sender;
        public Map<String, Object> data;

        public Event() { }

        public Event(String channel, String action, String sender, Map<String, Object> data)
        {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        /**
         * Always 4, because the key set is fixed even when fields are null, so isEmpty is always
         * false.
         */
        public int size()
        {
            return keySet().size();
        }

        public boolean isEmpty()
        {
            return size() == 0;
        }

        public boolean containsKey(Object key)
        {
            // True for the four names whether or not the field holds a value.
            return KEYS.contains(key);
        }

        public boolean containsValue(Object value)
        {
            return values().contains(value);
        }

        public Object get(Object key)
        {
            // A null or unknown key returns null, as does a known key whose field is null.
            Object o = null;
            if (key != null)
            {
                if (key.equals(EVT_CHANNEL))
                {
                    o = channel;
                }
                else if (key.equals(EVT_ACTION))
                {
                    o = action;
                }
                else if (key.equals(EVT_SENDER))
                {
                    o = sender;
                }
                else if (key.equals(EVT_DATA))
                {
                    o = data;
                }
            }

            return o;
        }

        /**
         * The map view is read-only; callers set the public fields directly instead.
         */
        public Object put(String key, Object value)
        {
            throw new UnsupportedOperationException();
        }

        public Object remove(Object key)
        {
            throw new UnsupportedOperationException();
        }

        public void putAll(@NonNull Map<? extends String, ?> m)
        {
            throw new UnsupportedOperationException();
        }

        public void clear()
        {
            throw new UnsupportedOperationException();
        }

        @NonNull
        public Set<String> keySet()
        {
            return KEYS;
        }

        @NonNull
        public Collection<Object> values()
        {
            // Values come in key order (channel, action, sender, data), nulls included.
            return Arrays.asList((Object) channel, action, sender, data);
        }

        @NonNull
        public Set<Entry<String, Object>> entrySet()
        {
            // A new set is built on each call, and its immutable entries throw on setValue.
            Set<Entry<String, Object>> ret = new HashSet<>();
            ret.add(new AbstractMap.SimpleImmutableEntry<>(EVT_CHANNEL, (Object) channel));
            ret.add(new AbstractMap.SimpleImmutableEntry<>(EVT_ACTION, (Object) action));
            ret.add(new AbstractMap.SimpleImmutableEntry<>(EVT_SENDER, (Object) sender));
            ret.add(new AbstractMap.SimpleImmutableEntry<>(EVT_DATA, (Object) data));
            return ret;
        }
    }

    public interface IEventHandler
    {
        /**
         * In the connected adapter, exceptions propagate to the server bus; the disconnected bus's
         * subscribe logs them instead.
         */
        void handleEvent(GluEventBus eventBus, Object token, String id, Event evt) throws Exception;
    }
}
