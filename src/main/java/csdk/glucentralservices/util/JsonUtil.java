package csdk.glucentralservices.util;

import csdk.glucentralservices.eventbus.CollectionUtil;

import java.util.Map;

import org.json.JSONException;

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
}
