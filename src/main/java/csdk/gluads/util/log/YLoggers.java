/*
 * Static helpers that give fixed event names and key layouts to YLogger calls: SDK version and
 * configuration at INFO, configuration errors at SEVERE, method-entry traces at FINEST, ".ERROR"
 * events at WARNING or SEVERE, and async begin and end at FINE. Extra keys are joined by array
 * concatenation so the list stays flat, with "n" first and "e" last.
 */
package csdk.gluads.util.log;

/** Trace helpers. */
public class YLoggers
{
    private static final int CALLER_INDEX = 1; // 0 is here, 1 is the caller.

    public static void sdkVersion(final YLogger log, final String name, final String version)
    {
        log.i("SDK.VERSION", "n", name, "v", version);
    }

    /**
     * The caller's plist is passed through unchanged as the whole key/value list; only the event
     * name is built.
     */
    public static void sdkConfiguration(
        final YLogger log, final String sdk, final Object... plist)
    {
        log.i("CONFIG.SDK." + sdk, plist);
    }

    public static void componentConfiguration(
        final YLogger log, final String component, final Object... plist)
    {
        log.i("CONFIG.COMPONENT." + component, plist);
    }

    public static void sdkConfigurationError(
        final YLogger log, final String sdk, final Object... plist)
    {
        log.e("CONFIG.SDK." + sdk, plist);
    }

    public static void componentConfigurationError(
        final YLogger log, final String component, final Object... plist)
    {
        log.e("CONFIG.COMPONENT." + component, plist);
    }

    /**
     * Args go in as one value under "args" rather than being spread into pairs.
     */
    public static void ctor(final YLogger log, final Object... args)
    {
        log.t("TRACE.METHOD.INVOKE", "n", "#ctor", "args", args);
    }

    /**
     * The trace check comes first so the stack capture happens only when FINEST is on; if the
     * stack has no caller frame, nothing is logged.
     */
    public static void method(final YLogger log, final Object... args)
    {
        if (log.isTraceEnabled())
        {
            final StackTraceElement[] st = new Throwable().getStackTrace();
            if (st.length > CALLER_INDEX)
                log.t("TRACE.METHOD.INVOKE", "n", st[CALLER_INDEX].getMethodName(), "args", args);
        }
    }

    /**
     * plist should hold whole pairs so that the appended "e" lands on an even index, where YLogger
     * looks for the throwable.
     */
    public static void warn(
        final YLogger log, final Throwable e, final String st, final Object... plist)
    {
        log.w(st + ".ERROR", concatArrays(plist, new Object[] { "e", e }));
    }

    public static void error(
        final YLogger log, final Throwable e, final String st, final Object... plist)
    {
        log.e(st + ".ERROR", concatArrays(plist, new Object[] { "e", e }));
    }

    public static void beginAsync(final YLogger log, final String name, final Object... plist)
    {
        // Putting "n" first makes the async name the first key of the JSON object.
        log.d("ASYNC.BEGIN", concatArrays(new Object[] { "n", name }, plist));
    }

    public static void endAsync(final YLogger log, final String name, final Object... plist)
    {
        log.d("ASYNC.END", concatArrays(new Object[] { "n", name }, plist));
    }

    public static void failAsync(
        final YLogger log, final Throwable e, final String name, final Object... plist)
    {
        // The order is n, then the caller pairs, then e.
        log.w("ASYNC.ERROR",
            concatArrays(new Object[] { "n", name },
                concatArrays(plist, new Object[] { "e", e })));
    }

    /**
     * When one side is null or empty, the other array is returned as is without a copy; otherwise
     * a new array is made, so a head of 2 and a tail of 3 give 5 entries. If both are empty or
     * null, head is returned.
     */
    private static Object[] concatArrays(final Object[] head, final Object[] tail)
    {
        final Object[] ret;
        if (tail == null || tail.length == 0)
            ret = head;
        else if (head == null || head.length == 0)
            ret = tail;
        else
        {
            ret = new Object[head.length + tail.length];
            System.arraycopy(head, 0, ret, 0, head.length);
            System.arraycopy(tail, 0, ret, head.length, tail.length);
        }
        return ret;
    }
}
