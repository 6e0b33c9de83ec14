package csdk.gluads.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class Common {
    public static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    public static RuntimeException propagate(Throwable t) {
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        throw new RuntimeException(t);
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }

    /** A copy; null gives an empty map. */
    public static <K, V> Map<K, V> shallowClone(Map<K, V> map) {
        Map<K, V> ret = createMap();
        if (map != null) ret.putAll(map);
        return ret;
    }

    /** Null is empty. */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /** Calls it, with a checked exception rethrown unchecked. */
    public static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw propagate(e);
        }
    }

    /** Runs at once on the UI thread, and is posted to it from any other thread. */
    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnUIThreadDelayed(Runnable runnable, long delayMS) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMS);
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /** The value for the key, or the default when the map has none. */
    public static <K, V> V get(Map<K, V> map, K key, V defaultValue) {
        V value = (map != null) ? map.get(key) : null;
        return (value != null) ? value : defaultValue;
    }

    /** Null map gives null. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Map<String, ?> map, String key) {
        return (map != null) ? (T) map.get(key) : null;
    }
}
