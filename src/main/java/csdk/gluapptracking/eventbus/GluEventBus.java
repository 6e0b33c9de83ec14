/*
 * Wraps a shared server-side event bus behind an abstract API, falling back to a no-op bus when
 * that bus cannot be linked at runtime. Event presents its four fields (channel, action, sender,
 * data) as a fixed-key, read-only Map, so an Event can be passed straight to the server bus.
 * RealEventBus forwards calls and converts incoming maps back into Event objects for
 * IEventHandler. DisconnectedEventBus drops publishes and tells each subscriber at once that it is
 * unsubscribed. SHARED is chosen once during class initialization.
 */
package csdk.gluapptracking.eventbus;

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
    private static final String EVT_CHANNEL         = "channel";
    private static final String EVT_ACTION          = "action";
    private static final String EVT_SENDER          = "sender";
    private static final String EVT_DATA            = "data";

    /**
     * Shared by all Event instances as their key set, so every Event reports exactly these four
     * keys.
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

    /**
     * Its size is always 4 and isEmpty is always false, and containsKey is true for the four names
     * even when the matching field is null. get returns null for any other key, and every mutating
     * Map method throws, while the fields themselves stay public and writable.
     */
    public static class Event implements Map<String, Object> {

        public String channel;
        public String action;
        public String sender;
        public Map<String, Object> data;

        public Event() {}

        public Event(String channel, String action, String sender, Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        @Override
        public int size() {
            return keySet().size();
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public boolean containsKey(Object key) {
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return values().contains(value);
        }

        @Override
        public Object get(Object key) {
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

        @Override
        @NonNull
        public Set<String> keySet() {
            // Returns the shared set itself, not a copy.
            return KEYS;
        }

        @Override
        @NonNull
        public Collection<Object> values() {
            // Values come in the fixed order channel, action, sender, data and may include nulls.
            return Arrays.<Object>asList(channel, action, sender, data);
        }

        @Override
        @NonNull
        public Set<Entry<String, Object>> entrySet() {
            // Builds a new set on each call from immutable entries, so later changes to the fields
            // are not reflected in it.
            Set<Entry<String, Object>> ret = new HashSet<>();
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            ret.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));
            return ret;
        }
    }

    public abstract boolean isConnected();

    public abstract Object subscribe(Object token, String id, Collection<String> channels, IEventHandler handler);
    public abstract void unsubscribe(Object token);
    public abstract void publish(Object token, Event evt);

    public interface IEventHandler {
        void handleEvent(GluEventBus eventBus, Object token, String id, Event evt) throws Exception;
    }

    protected abstract Object globalToken();

    private static class DisconnectedEventBus extends GluEventBus {

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public Object subscribe(Object token, String id, Collection<String> channels, IEventHandler handler) {
            // Without a live bus the subscription can never deliver events, so the handler is told
            // synchronously with an "unsubscribed" event on "#me", and the caller gets a null
            // token.
            if (handler != null) {
                try {
                    handler.handleEvent(this, token, id, new Event("#me", "unsubscribed", "@eb.disconnected", null));
                }
                catch (Exception e) {
                    // An exception from the handler is logged and not rethrown, so subscribe still
                    // returns normally.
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
            // Has no server token to offer, so the bus instance itself serves as the global token.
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

        @Override
        public Object subscribe(Object token, String id, Collection<String> channels, final IEventHandler handler) {
            IServerEventHandler seh = null;
            if (handler != null) {
                // Adapts the handler to the server interface: plain maps from the server are
                // copied field by field into a new Event. A null map reaches the handler as a null
                // Event, and token and id pass through unchanged.
                seh = new IServerEventHandler() {

                    @Override
                    public void handleEvent(IServerEventBus eventBus, Object token, String id, Map<String, Object> servEvt) throws Exception {
                        Event evt = null;
                        if (servEvt != null) {
                            evt = new Event();
                            evt.channel = (String) servEvt.get("channel");
                            evt.action = (String) servEvt.get("action");
                            evt.sender = (String) servEvt.get("sender");
                            evt.data = (Map<String, Object>) servEvt.get("data");
                        }
                        handler.handleEvent(RealEventBus.this, token, id, evt);
                    }
                };
            }
            return mEventBus.subscribe(token, id, channels, seh);
        }

        @Override
        public void unsubscribe(Object token) {
            mEventBus.unsubscribe(token);
        }

        @Override
        public void publish(Object token, Event evt) {
            // Event is itself a Map, so it is handed over without conversion.
            mEventBus.publish(token, evt);
        }

        @Override
        protected Object globalToken() {
            return mEventBus.globalToken();
        }
    }

    private static GluEventBus createEventBus() {
        GluEventBus ret;
        try {
            // Only LinkageError is caught here, covering the server bus classes being absent or
            // incompatible at runtime.
            IServerEventBus eb = ServerEventBus.getShared();
            ret = new RealEventBus(eb);
        }
        catch (LinkageError e) {
            ret = DISCONNECTED;
        }
        return ret;
    }

    /**
     * Must stay declared before SHARED. Static fields initialize in source order, and
     * createEventBus returns DISCONNECTED on failure, which would otherwise still be null.
     */
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();
    public static final GluEventBus SHARED = createEventBus();

    /**
     * Depends on SHARED being set above; on the fallback path it is the disconnected bus instance.
     */
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();
}
