package csdk.gluads.util;

import csdk.glucentralservices.eventbus.CollectionUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/** JSON text to nested Map/List values and back, through the event bus's CollectionUtil. */
public class JsonUtil {
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        return CollectionUtil.parseJSON(json);
    }

    public static String toJson(Object val) {
        try {
            return CollectionUtil.toJSON(val);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    /** Writes the pair into the open object; a null value leaves it out. */
    public static void optKeyValue(JSONStringer json, String key, Object val) throws JSONException {
        if (val != null) {
            json.key(key);
            CollectionUtil.jsonValue(json, val);
        }
    }
}
