/*
 * Wraps a java.util.logging Logger so that each level method (t, d, i, w, e) first checks whether
 * its level is loggable. Only then does it build a message: "#evu" followed by a JSON array
 * holding the event name and one object of key/value pairs read from the vararg list. The list is
 * read as alternating key and value entries. If its length is odd and the last entry is itself an
 * Object[], that array is read as more pairs. The first Throwable found under key "e" is also
 * passed to the Logger as the record's thrown value.
 */
package csdk.gluads.util.log;

import android.text.TextUtils;

import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;

import java.util.logging.Logger;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

import org.json.JSONException;
import org.json.JSONStringer;

/** Logger that writes events as JSON key/value lists. */
public class YLogger
{
    /**
     * The single backing logger; every level check and every record goes through it.
     */
    private final Logger log;

    public YLogger(final Logger log)
    {
        this.log = log;
    }

    /**
     * Trace maps to FINEST, debug to FINE, info to INFO, warn to WARNING and error to SEVERE. The
     * level test comes first so format and findThrowable run only for records that will be kept.
     */
    public void t(final String st, final Object... plist)
    {
        if (isTraceEnabled())
            log.log(FINEST, format(st, plist), findThrowable(plist));
    }

    public void d(final String st, final Object... plist)
    {
        if (isDebugEnabled())
            log.log(FINE, format(st, plist), findThrowable(plist));
    }

    public void i(final String st, final Object... plist)
    {
        if (isInfoEnabled())
            log.log(INFO, format(st, plist), findThrowable(plist));
    }

    public void w(final String st, final Object... plist)
    {
        if (isWarnEnabled())
            log.log(WARNING, format(st, plist), findThrowable(plist));
    }

    public void e(final String st, final Object... plist)
    {
        if (isErrorEnabled())
            log.log(SEVERE, format(st, plist), findThrowable(plist));
    }

    public boolean isTraceEnabled()
    {
        return log.isLoggable(FINEST);
    }

    public boolean isDebugEnabled()
    {
        return log.isLoggable(FINE);
    }

    public boolean isInfoEnabled()
    {
        return log.isLoggable(INFO);
    }

    public boolean isWarnEnabled()
    {
        return log.isLoggable(WARNING);
    }

    public boolean isErrorEnabled()
    {
        return log.isLoggable(SEVERE);
    }

    /**
     * Produces ["st",{k1:v1,...}] with the head pairs first, then the tail pairs. For example,
     * ("A", "n", "x", new Object[]{"v", 2}) puts n and then v into the one object.
     */
    private static String format(final String st, final Object... plist)
    {
        final JSONStringer json;
        try
        {
            json = new JSONStringer().array().value(st).object();

            appendPlistToJson(json, plist);

            final Object[] plistTail = plistTail(plist);
            if (plistTail != null)
                appendPlistToJson(json, plistTail);

            json.endObject().endArray();
        }
        catch (JSONException e)
        {
            // A JSONException is rethrown through Common.propagate, so callers of the level
            // methods never see a checked exception.
            throw Common.propagate(e);
        }

        return "#evu" + json.toString();
    }

    /**
     * Searches the head pairs first and the tail pairs only when the head has no match, so the
     * first "e" Throwable wins.
     */
    private static Throwable findThrowable(final Object... plist)
    {
        Throwable e = findThrowableNoTail(plist);
        if (e == null)
        {
            final Object[] plistTail = plistTail(plist);
            e = (plistTail != null) ? findThrowableNoTail(plistTail) : null;
        }
        return e;
    }

    private static Throwable findThrowableNoTail(final Object... plist)
    {
        // Rounding down to an even length keeps the i + 1 read in bounds and stops an odd trailing
        // entry from being read as a key; length 5 gives 4, so pairs (0,1) and (2,3).
        final int len = plist.length - (plist.length % 2);
        for (int i = 0; i < len; i += 2)
        {
            // Keys are cast to String before comparison; TextUtils.equals treats a null key as no
            // match.
            if (TextUtils.equals((String)plist[i], "e"))
            {
                final Object v = plist[i + 1];
                // A value under "e" that is not a Throwable is skipped and the search continues.
                if (v instanceof Throwable)
                    return (Throwable)v;
            }
        }

        return null;
    }

    /**
     * Returns the last entry as an array only when the length is odd and that entry is an
     * Object[]; otherwise it returns null. For {"n","x",arr}, length 3 gives evenLen 2, so
     * plist[2] is read.
     */
    private static Object[] plistTail(final Object[] plist)
    {
        final int len = plist.length;
        final int evenLen = len - (len % 2);

        final Object[] os;
        if (evenLen < len)
        {
            final Object last = plist[evenLen];
            os = (last instanceof Object[]) ? (Object[])last : null;
        }
        else
            os = null;

        return os;
    }

    private static void appendPlistToJson(final JSONStringer json, final Object[] plist)
        throws JSONException
    {
        final int len = plist.length;
        final int evenLen = len - (len % 2);
        for (int i = 0; i < evenLen; i += 2)
        {
            final Object key = plist[i];
            final Object val = plist[i + 1];
            // Pairs whose key is not a String are skipped rather than failing.
            if (key instanceof String)
                JsonUtil.optKeyValue(json, (String)key, val);
        }
    }
}
