/*
 * Gives the plugin one event-bus API. Its SHARED instance either wraps the central-services server
 * bus or, when those classes fail to link, falls back to a bus that forwards nothing. Outgoing
 * Event objects go to the server bus as they are, since Event implements Map over its four fields.
 * Incoming server maps are rebuilt into Event objects before the plugin's handler sees them.
 * Subscribe returns a token that later unsubscribe and publish calls pass back.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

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

public abstract class GluEventBus {

    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";

    /**
     * Must stay declared before SHARED. Static fields initialize in textual order, and
     * createEventBus returns DISCONNECTED on failure, which would still be null if this line came
     * later.
     */
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();

    public static final GluEventBus SHARED = createEventBus();
    /**
     * Taken from whichever bus SHARED became; the disconnected bus returns itself.
     */
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();

    /**
     * A LinkageError, such as NoClassDefFoundError when the server bus classes cannot be loaded,
     * selects DISCONNECTED. Other exceptions from getShared are not caught here.
     */
    private static GluEventBus createEventBus() {
        GluEventBus bus = null;
        try {
            IServerEventBus eventBus = ServerEventBus.getShared();
            bus = new RealEventBus(eventBus);
        } catch (LinkageError e) {
            bus = DISCONNECTED;
        }
        return bus;
    }

    /**
     * The four map keys Event exposes; Event.keySet returns this same set object.
     */
    private static final Set<String> KEYS = createKeys();
    private static Set<String> createKeys() {
        Set<String> ret = new HashSet<>();
        ret.add(EVT_CHANNEL);
        ret.add(EVT_ACTION);
        ret.add(EVT_SENDER);
        ret.add(EVT_DATA);
        return ret;
    }

    public abstract boolean isConnected();

    public abstract Object subscribe(Object token, String handlerID, Collection<String> channels, IEventHandler handler);
    public abstract void unsubscribe(Object token);
    public abstract void publish(Object token, Event evt);

    protected abstract Object globalToken();

    /**
     * Forwards nothing: unsubscribe and publish do nothing, and isConnected reports false.
     */
    private static class DisconnectedEventBus extends GluEventBus {
        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public Object subscribe(Object token, String handlerID, Collection<String> channels, IEventHandler handler) {
            if (handler != null) {
                try {
                    handler.handleEvent(this, token, handlerID, new Event("#me", "unsubscribed", "@eb.disconnected", null));
                } catch (Exception e) {
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
                }
            }
            return null;
        }

        @Override
        public void unsubscribe(Object token) {
        }

        @Override
        public void publish(Object token, Event evt) {
        }

        @Override
        protected Object globalToken() {
            return this;
        }
    }

    private static class RealEventBus extends GluEventBus {
        private final IServerEventBus mEventBus;

        public RealEventBus(IServerEventBus eventBus) {
            mEventBus = eventBus;
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        /**
         * Wraps the handler in an adapter that copies channel, action, sender and data from each
         * server map into a new Event. The casts throw ClassCastException if a value has another
         * type. A null server map reaches the handler as a null Event, and a null handler is
         * passed on as a null adapter.
         */
        @Override
        public Object subscribe(Object token, String handlerID, Collection<String> channels, final IEventHandler handler) {
            IServerEventHandler seh = null;
            if (handler != null) {
                seh = new IServerEventHandler() {
                    @Override
                    public void handleEvent(IServerEventBus eventBus, Object token, String id, Map<String, Object> servEvt) throws Exception {
                        Event evt = null;
                        if (servEvt != null) {
                            evt = new Event();
                            evt.channel = (String) servEvt.get(EVT_CHANNEL);
                            evt.action = (String) servEvt.get(EVT_ACTION);
                            evt.sender = (String) servEvt.get(EVT_SENDER);
                            evt.data = (Map<String, Object>) servEvt.get(EVT_DATA);
                        }
                        handler.handleEvent(RealEventBus.this, token, id, evt);
                    }
                };
            }
            return mEventBus.subscribe(token, handlerID, channels, seh);
        }

        @Override
        public void unsubscribe(Object token) {
            mEventBus.unsubscribe(token);
        }

        /**
         * Event is itself a Map, so it goes to the server bus without conversion.
         */
        @Override
        public void publish(Object token, Event evt) {
            mEventBus.publish(token, evt);
        }

        @Override
        protected Object globalToken() {
            return mEventBus.globalToken();
        }
    }

    public interface IEventHandler {
        void handleEvent(GluEventBus eventBus, Object token, String id, Event evt) throws Exception;
    }

    /**
     * A read-only Map view over four public fields. Every Map mutator throws
     * UnsupportedOperationException, yet the fields themselves can be assigned directly.
     */
    public static class Event implements Map<String, Object> {

        public String channel;
        public String action;
        public String sender;
        public Map<String, Object> data;

        public Event() {
        }

        public Event(String channel, String action, String sender, Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        /**
         * Always 4, because keySet is the fixed key set whatever the fields hold, so isEmpty is
         * always false.
         */
        @Override
        public int size() {
            return keySet().size();
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        /**
         * True for each of the four names even when that field is null.
         */
        @Override
        public boolean containsKey(Object key) {
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return values().contains(value);
        }

        /**
         * Returns null for a null key, an unknown key, or a known key whose field is null, so get
         * alone cannot tell these cases apart.
         */
        @Override
        public Object get(Object key) {
            Object o = null;
            if (key != null) {
                if (key.equals(EVT_CHANNEL)) {
                    o = channel;
                } else if (key.equals(EVT_ACTION)) {
                    o = action;
                } else if (key.equals(EVT_SENDER)) {
                    o = sender;
                } else if (key.equals(EVT_DATA)) {
                    o = data;
                }
            }
            return o;
        }

        @Override
        public Object put(String key, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(@NonNull Map<? extends String, ?> m) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @NonNull
        @Override
        public Set<String> keySet() {
            return KEYS;
        }

        @NonNull
        @Override
        public Collection<Object> values() {
            return Arrays.asList(channel, action, sender, data);
        }

        /**
         * Builds a new set of immutable entries on each call. It is a snapshot that does not
         * follow later field changes.
         */
        @NonNull
        @Override
        public Set<Entry<String, Object>> entrySet() {
            Set<Entry<String, Object>> ret = new HashSet<>();
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));
            return ret;
        }
    }
}
