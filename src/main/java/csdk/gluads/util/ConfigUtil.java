/*
 * Reads typed values out of nested configuration maps, addressing them with dot-separated paths
 * such as "ads.tapjoy.id". getObject walks the path, and each typed getter converts the raw value
 * with fixed rules. A missing or null value gives the default, strings are parsed into numbers or
 * booleans, and any other type throws IllegalArgumentException.
 */
package csdk.gluads.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class ConfigUtil {
    public static boolean getBoolean(@Nullable Object map, @NonNull String path) {
        return getBoolean(map, path, false);
    }

    public static boolean getBoolean(@Nullable Object map, @NonNull String path, boolean defValue) {
        // Strings must be exactly "true" or "false", so "TRUE" or "1" throws.
        Object val = getObject(map, path, null); if(val == null) return defValue;
        if      (val instanceof Boolean) return ((Boolean)val);
        else if (val instanceof String) {
            String str = (String)val;
            if (TextUtils.equals(str, "true")) return true;
            else if (TextUtils.equals(str, "false")) return false;
            else throw new IllegalArgumentException("Can't convert string to boolean value: " + str + ".");
        }
        else throw new IllegalArgumentException("Unsupported type for boolean value: " + val.getClass());
    }

    public static int getInteger(@Nullable Object map, @NonNull String path) {
        return getInteger(map, path, 0);
    }

    public static int getInteger(@Nullable Object map, @NonNull String path, int defValue) {
        Object val = getObject(map, path, null); if(val == null) return defValue;
        // Numbers are truncated through intValue, so 3.9 gives 3, while the string "3.9" fails in
        // Integer.parseInt with NumberFormatException.
        if      (val instanceof Number) return ((Number)val).intValue();
        else if (val instanceof String) return  Integer.parseInt((String)val);
        else throw new IllegalArgumentException("Unsupported type for int value: " + val.getClass());
    }

    public static long getLong(@Nullable Object map, @NonNull String path) {
        return getLong(map, path, 0L);
    }

    public static long getLong(@Nullable Object map, @NonNull String path, long defValue) {
        Object val = getObject(map, path, null); if(val == null) return defValue;
        // Same rules as getInteger at long width; for example, the string "10000000000" parses
        // here but would overflow an int.
        if      (val instanceof Number) return ((Number)val).longValue();
        else if (val instanceof String) return  Long.parseLong((String)val);
        else throw new IllegalArgumentException("Unsupported type for long value: " + val.getClass());
    }

    /** As getLong, but a missing value gives the default, which may be null. */
    @Nullable
    public static Long getNullableLong(@Nullable Object map, @NonNull String path, @Nullable Long defValue) {
        // Checks for presence first, so a stored "5" gives 5L, while a missing path returns
        // defValue, which may be null, instead of 0.
        return getObject(map, path, null) == null ? defValue : Long.valueOf(getLong(map, path));
    }

    public static double getDouble(@Nullable Object map, @NonNull String path) {
        return getDouble(map, path, 0.0);
    }

    public static double getDouble(@Nullable Object map, @NonNull String path, double defValue) {
        Object val = getObject(map, path, null); if(val == null) return defValue;
        // Strings go through Double.parseDouble, so "1e3" gives 1000.0.
        if      (val instanceof Number) return ((Number)val).doubleValue();
        else if (val instanceof String) return  Double.parseDouble((String)val);
        else throw new IllegalArgumentException("Unsupported type for double value: " + val.getClass());
    }

    @Nullable
    public static String getString(@Nullable Object map, @NonNull String path) {
        return getString(map, path, null);
    }

    @Nullable
    public static String getString(@Nullable Object map, @NonNull String path, @Nullable String defValue) {
        Object val = getObject(map, path, null); if(val == null) return defValue;
        // Numbers and booleans are converted with toString: an Integer 7 gives "7", a Double 1.0
        // gives "1.0", and true gives "true".
        if      (val instanceof String) return ((String)val);
        else if (val instanceof Number) return val.toString();
        else if (val instanceof Boolean)return val.toString();
        else throw new IllegalArgumentException("Unsupported type for string value: " + val.getClass());
    }

    @Nullable
    public static Map<String, Object> getMap(@Nullable Object map, @NonNull String path) {
        return getMap(map, path, null);
    }

    @Nullable
    public static Map<String, Object> getMap(@Nullable Object map, @NonNull String path, @Nullable Map<String, Object> defValue) {
        Object val = getObject(map, path, null); if(val == null) return defValue;
        // The stored map itself is returned, unchecked, so its key types are not verified and
        // changes to it show in the config.
        if      (val instanceof Map) return (Map<String, Object>)val;
        else throw new IllegalArgumentException("Unsupported type for map value: " + val.getClass());
    }

    public static List<Object> getList(@Nullable Object map, @NonNull String path) {
        return getList(map, path, null);
    }

    @Nullable
    public static List<Object> getList(@Nullable Object map, @NonNull String path, @Nullable List<Object> defValue) {
        Object val = getObject(map, path, null); if(val == null) return defValue;
        if      (val instanceof List) return (List<Object>)val;
        else throw new IllegalArgumentException("Unsupported type for list value: " + val.getClass());
    }

    public static Object getObject(@Nullable Object map, @NonNull String path) {
        return getObject(map, path, null);
    }

    @Nullable
    public static Object getObject(@Nullable Object map, @NonNull String path, @Nullable Object defValue) {
        // A null root gives defValue for every path.
        if(map != null) {
            // For path "ads.tapjoy.id" on {ads={tapjoy={id=x}}}, iter moves root, then ads map,
            // then tapjoy map, then "x". A missing segment makes iter null, and the next step
            // returns defValue. A non-map value partway along makes the cast throw
            // ClassCastException.
            Object iter = map; for(String p : splitPath(path)) {
                if   (iter == null) return defValue;
                else { Map<String, Object> cc = (Map<String, Object>)iter; iter = cc.get(p); }
            }
            // A null result, whether the key is absent or its value is null, leaves defValue in
            // place.
            if (iter != null) defValue = iter;
        }
        return defValue;
    }

    @NonNull
    private static String[] splitPath(@NonNull String path) { return path.split("\\."); }
}
