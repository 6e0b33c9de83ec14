package csdk.gluapptracking.util;

import java.util.HashMap;
import java.util.Map;

public class Common {
    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }

    public static RuntimeException propagate(Throwable t) {
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        throw new RuntimeException(t);
    }

    public static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
