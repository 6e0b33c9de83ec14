package csdk.gluads.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/** JSON text to nested Map/List values and back. */
public class JsonUtil {
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    public static String toJson(Object val) {
        try {
            JSONStringer json = new JSONStringer();
            value(json, val);
            return json.toString();
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    /** Writes the pair into the open object; a null value leaves it out. */
    public static void optKeyValue(JSONStringer json, String key, Object val) throws JSONException {
        if (val != null) {
            json.key(key);
            value(json, val);
        }
    }

    private static Map<String, Object> toMap(JSONObject obj) throws JSONException {
        Map<String, Object> ret = new HashMap<>();
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String key = it.next();
            ret.put(key, fromJson(obj.get(key)));
        }
        return ret;
    }

    private static Object fromJson(Object val) throws JSONException {
        if (val instanceof JSONObject) return toMap((JSONObject) val);
        if (val instanceof JSONArray) {
            JSONArray arr = (JSONArray) val;
            List<Object> ret = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) ret.add(fromJson(arr.get(i)));
            return ret;
        }
        return val == JSONObject.NULL ? null : val;
    }

    private static void value(JSONStringer json, Object val) throws JSONException {
        if (val instanceof Map) {
            json.object();
            for (Map.Entry<?, ?> kv : ((Map<?, ?>) val).entrySet()) {
                json.key(String.valueOf(kv.getKey()));
                value(json, kv.getValue());
            }
            json.endObject();
        } else if (val instanceof Iterable) {
            json.array();
            for (Object o : (Iterable<?>) val) value(json, o);
            json.endArray();
        } else if (val != null && val.getClass().isArray()) {
            json.array();
            for (int i = 0; i < Array.getLength(val); i++) value(json, Array.get(val, i));
            json.endArray();
        } else if (val == null || val instanceof Number || val instanceof Boolean || val instanceof String) {
            json.value(val);
        } else {
            json.value(val.toString());
        }
    }
}
