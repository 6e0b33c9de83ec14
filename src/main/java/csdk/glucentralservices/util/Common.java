package csdk.glucentralservices.util;

import java.util.Map;

/** The shared helpers of csdk.gluads.util.Common, under the names this package calls. */
public class Common {
    public static <K, V> Map<K, V> createMap() {
        return csdk.gluads.util.Common.createMap();
    }

    public static RuntimeException propagate(Throwable t) {
        return csdk.gluads.util.Common.propagate(t);
    }

    /** Runs at once on the UI thread, and is posted to it from any other thread. */
    public static void runOnUIThread(Runnable runnable) {
        csdk.gluads.util.Common.runOnUIThread(runnable);
    }
}
