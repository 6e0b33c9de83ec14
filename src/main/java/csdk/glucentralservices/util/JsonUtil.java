/*
 * Forwards JSON parsing and writing to the gluads JsonUtil, so both packages share one conversion.
 * toJson rethrows JSONException unchecked.
 */
package csdk.glucentralservices.util;

import java.util.Map;

import org.json.JSONException;

public class JsonUtil {
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        return csdk.gluads.util.JsonUtil.parseJsonObject(json);
    }

    public static String toJson(Object val) {
        return csdk.gluads.util.JsonUtil.toJson(val);
    }
}
