package csdk.gluapptracking.util;

import java.util.Map;

/** The shared helpers of csdk.gluads.util.Common, under the names this package calls. */
public class Common {
    public static <K, V> Map<K, V> createMap() {
        return csdk.gluads.util.Common.createMap();
    }

    public static RuntimeException propagate(Throwable t) {
        return csdk.gluads.util.Common.propagate(t);
    }

    public static void require(boolean condition, String message) {
        csdk.gluads.util.Common.require(condition, message);
    }
}
