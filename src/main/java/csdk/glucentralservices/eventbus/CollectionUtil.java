package csdk.glucentralservices.eventbus;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.StringReader;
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

/**
 * <p>Utility methods to help working with Java collections.
 */
public class CollectionUtil {
	
	/**
	 * From API 11 the streaming JsonReader path is used. It parses leniently and picks Long or
	 * Double from the number's text. The older path goes through JSONObject, so there the top
	 * level must be an object.
	 */
	public static Map<String, Object> parseJSON(String json) throws JSONException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return Api11.parseJsonObject(json);
		} else {
			return Api1.parseJsonObject(json);
		}
	}

	/**
	 * <p>Convert an object to a map. The object can be an instance of Map, Iterable, Array,
	 * Bundle, JSONObject, JSONArray, Throwable, or any other Object. If the object isn't a collection
	 * type, the map holds its simple class name under "cls" and its message or string form under "str".
	 * 
	 * @param val Object. Can be Map, Iterable, Array, Bundle, JSONObject, Throwable or something else
	 * @return Map
	 * @throws RuntimeException Could happen if any errors occur during visiting
	 */
	public static Map<String, Object> toMap(Object val) {
		// BUILDER_OUTER returns whatever the top-level visit builds. Maps and the cls/str fallback
		// come back as a new HashMap. A list, array or JSON array builds a List, which goes under
		// "v" beside "cls", as in the flat form.
		try {
			Object ret = visit(val, BUILDER_OUTER, null, null, null);
			if (!(ret instanceof List)) return (Map<String, Object>) ret;
			Map<String, Object> map = createMap();
			map.put("cls", val.getClass().getSimpleName());
			map.put("v", ret);
			return map;
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}
	
	public static String toJSON(Object val) throws JSONException {
		JSONStringer json = new JSONStringer();
		jsonValue(json, val);
		return json.toString();
	}
	
	public static void jsonValue(JSONStringer json, Object val) throws JSONException {
		try { visit(val, JSON_OUTER, json, null, null); }
		catch (JSONException e) { throw e; }
		catch (Exception e) { throw new RuntimeException(e); }
	}
	
	/**
	 * val changes the scope container in place and returns it, so callers can pass the same scope
	 * through successive visits. A repeated key overwrites the earlier value.
	 */
	private static class BuilderMapVisitor extends BuilderBaseVisitor {
		@Override
		public Object val(Object state, Object scope, String key, Object val) {
			Map<String, Object> ret = (Map<String, Object>) scope;
			ret.put(key, val);
			return ret;
		}
	}
	private static class BuilderListVisitor extends BuilderBaseVisitor {
		@Override
		public Object val(Object state, Object scope, String key, Object val) {
			List<Object> ret = (List<Object>) scope;
			ret.add(val);
			return ret;
		}
	}
	private static class BuilderOuterVisitor extends BuilderBaseVisitor {
		@Override
		public Object val(Object state, Object scope, String key, Object val) {
			return val;
		}
	}
	/**
	 * beginMap and beginList ignore the scope and return a fresh container. endMap and endList
	 * hand the filled container to val, which puts it into the parent under key, or returns it for
	 * the outer visitor.
	 */
	private static abstract class BuilderBaseVisitor implements IVisitor<Object> {
		@Override
		public Object beginMap(Object state, Object scope, String key) {
			return createMap();
		}
		@Override
		public Object endMap(Object state, Object scope, String key, Object endScope) throws Exception {
			return val(state, scope, key, endScope);
		}
		@Override
		public Object beginList(Object state, Object scope, String key) {
			return new ArrayList();
		}
		@Override
		public Object endList(Object state, Object scope, String key, Object endScope) throws Exception {
			return val(state, scope, key, endScope);
		}
		@Override
		public IVisitor<Object> map() {
			return BUILDER_MAP;
		}
		@Override
		public IVisitor<Object> list() {
			return BUILDER_LIST;
		}
	}
	
	/**
	 * <p>Visitor used for building {@link Map}s from any {@link Object}.
	 */
	public static final IVisitor<Object> BUILDER_MAP = new BuilderMapVisitor();
	/**
	 * <p>Visitor used for building {@link List}s from any {@link Object}.
	 */
	public static final IVisitor<Object> BUILDER_LIST = new BuilderListVisitor();
	/**
	 * <p>Visitor used for building the base building block from an {@link Object}. May be a {@link Map}
	 * or {@link List}.
	 */
	public static final IVisitor<Object> BUILDER_OUTER = new BuilderOuterVisitor();

	/**
	 * Writes the key before every value, because these entries belong to a JSON object.
	 */
	private static class JSONStringerMapVisitor extends JSONStringerBaseVisitor {
		@Override
		public Object beginMap(JSONStringer json, Object scope, String key) throws JSONException {
			return json.key(key).object();
		}
		@Override
		public Object beginList(JSONStringer json, Object scope, String key) throws JSONException {
			return json.key(key).array();
		}
		@Override
		public Object val(JSONStringer json, Object scope, String key, Object val) throws JSONException {
			return json.key(key).value(val);
		}
	}
	/**
	 * Keys are ignored, because these entries belong to a JSON array.
	 */
	private static class JSONStringerListVisitor extends JSONStringerBaseVisitor {
		@Override
		public Object beginMap(JSONStringer json, Object scope, String key) throws JSONException {
			return json.object();
		}
		@Override
		public Object beginList(JSONStringer json, Object scope, String key) throws JSONException {
			return json.array();
		}
		@Override
		public Object val(JSONStringer json, Object scope, String key, Object val) throws JSONException {
			return json.value(val);
		}
	}
	/**
	 * The shared JSONStringer is the state, and scope values are only passed along. endObject and
	 * endArray need no key because beginMap or beginList already wrote it.
	 */
	private static abstract class JSONStringerBaseVisitor implements IVisitor<JSONStringer> {
		@Override
		public Object endMap(JSONStringer json, Object scope, String key, Object endScope) throws JSONException {
			return json.endObject();
		}
		@Override
		public Object endList(JSONStringer json, Object scope, String key, Object endScope) throws JSONException {
			return json.endArray();
		}
		@Override
		public IVisitor<JSONStringer> map() {
			return JSON_MAP;
		}
		@Override
		public IVisitor<JSONStringer> list() {
			return JSON_LIST;
		}
	}
	
	public static final IVisitor<JSONStringer> JSON_MAP = new JSONStringerMapVisitor();
	public static final IVisitor<JSONStringer> JSON_LIST = new JSONStringerListVisitor();
	/**
	 * The top-level value has no key, so it is written like an array element.
	 */
	public static final IVisitor<JSONStringer> JSON_OUTER = JSON_LIST;
	
	/**
	 * <p>Generic visitor interface.
	 */
	public interface IVisitor<S> {
		/** Begin to handle a map */
		public Object beginMap(S state, Object scope, String key) throws Exception;
		/** End handling of a map */
		public Object endMap(S state, Object scope, String key, Object endScope) throws Exception;
		/** Visit a string-keyed value or a list entry */
		public Object val(S state, Object scope, String key, Object val) throws Exception;
		/** Begin to handle a list */
		public Object beginList(S state, Object scope, String key) throws Exception;
		/** End handling of a list */
		public Object endList(S state, Object scope, String key, Object endScope) throws Exception;
		/** Used after {@link #beginMap} is called to get a visitor for handling keys/values */
		public IVisitor<S> map();
		/** Used after {@link #beginList} is called to get a list handler */
		public IVisitor<S> list();
	}
	
	/**
	 * <p>Perform a visit on an object.
	 * 
	 * @param val The object to be visited
	 * @param visitor The visitor used to perform the visit
	 * @param state Custom state that gets passed along
	 * @return The result of the visitor for this object
	 * @throws Exception Any errors can occur during visiting
	 */
	public static <S> Object visit(Object val, IVisitor<S> visitor, S state, Object scope, String key) throws Exception {
		// null reaches val unchanged: builders store null, and JSONStringer writes JSON null.
		if (val == null || val instanceof Number || val instanceof Boolean) {
			return visitor.val(state, scope, key, val);
		} else if (val instanceof CharSequence || val instanceof Character) {
			return visitor.val(state, scope, key, val.toString());
		} else if (val instanceof Map<?, ?>) {
			return visitMap(visitor, state, scope, key, (Map<?, ?>) val);
		} else if (val instanceof Iterable<?>) {
			IVisitor<S> innerVisitor = visitor.list();
			Object res = visitor.beginList(state, scope, key);
			for (Object v : (Iterable<?>) val) {
				res = visit(v, innerVisitor, state, res, null);
			}
			return visitor.endList(state, scope, key, res);
		} else if (val.getClass().isArray()) {
			IVisitor<S> innerVisitor = visitor.list();
			Object res = visitor.beginList(state, scope, key);
			int count = Array.getLength(val);
			for (int i = 0; i < count; i++) {
				res = visit(Array.get(val, i), innerVisitor, state, res, null);
			}
			return visitor.endList(state, scope, key, res);
		} else if (val instanceof Bundle) {
			IVisitor<S> innerVisitor = visitor.map();
			Object res = visitor.beginMap(state, scope, key);
			Bundle bundle = (Bundle) val;
			for (String key2 : bundle.keySet()) {
				res = visit(bundle.get(key2), innerVisitor, state, res, key2);
			}
			return visitor.endMap(state, scope, key, res);
		} else if (val instanceof JSONArray) {
			IVisitor<S> innerVisitor = visitor.list();
			Object res = visitor.beginList(state, scope, key);
			JSONArray jsonArray = (JSONArray) val;
			// opt returns JSONObject.NULL for null entries, and the NULL branch below turns that
			// into null.
			for (int i = 0; i < jsonArray.length(); i++) {
				res = visit(jsonArray.opt(i), innerVisitor, state, res, null);
			}
			return visitor.endList(state, scope, key, res);
		} else if (val instanceof JSONObject) {
			IVisitor<S> innerVisitor = visitor.map();
			Object res = visitor.beginMap(state, scope, key);
			JSONObject jsonObject = (JSONObject) val;
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key2 = keys.next();
				res = visit(jsonObject.opt(key2), innerVisitor, state, res, key2);
			}
			return visitor.endMap(state, scope, key, res);
		} else if (val == JSONObject.NULL) {
			return visitor.val(state, scope, key, null);
		} else {
			// Any other object becomes a small map. For example, new IllegalStateException("boom")
			// gives {cls: "IllegalStateException", str: "boom"}. A Throwable with no message gets
			// only cls.
			IVisitor<S> innerVisitor = visitor.map();
			Object res = visitor.beginMap(state, scope, key);
			res = visit(val.getClass().getSimpleName(), innerVisitor, state, res, "cls");
			String str = toString(val);
			if (str != null) {
				res = visit(str, innerVisitor, state, res, "str");
			}
			return visitor.endMap(state, scope, key, res);
		}
	}
	
	private static <S> Object visitMap(IVisitor<S> visitor, S state, Object scope, String key,
		Map<?, ?> map) throws Exception
	{
		// A single key that is not a CharSequence, including a null key, switches the whole map to
		// the flat form.
		boolean fine = true;
		for (Object key2 : map.keySet()) {
			if (!(key2 instanceof CharSequence)) {
				fine = false;
				break;
			}
		}
		if (fine) {
			IVisitor<S> innerVisitor = visitor.map();
			Object ret = visitor.beginMap(state, scope, key);
			for (Map.Entry<?, ?> kv : map.entrySet()) {
				ret = CollectionUtil.visit(kv.getValue(), innerVisitor, state, ret, kv.getKey().toString());
			}
			return visitor.endMap(state, scope, key, ret);
		} else {
			return visitMapWithNonStringKeys(visitor, state, scope, key, map);
		}
	}
	
	private static <S> Object visitMapWithNonStringKeys(IVisitor<S> visitor, S state, Object scope,
		String key, Map<?, ?> map) throws Exception
	{
		IVisitor<S> innerVisitor = visitor.map();
		Object ret = visitor.beginMap(state, scope, key);
		// In the flat form, {1: "a", 2: "b"} becomes {cls: "flatmap", v: [1, "a", 2, "b"]}, with
		// keys and values alternating in entry order.
		ret = visit("flatmap", innerVisitor, state, ret, "cls");
		IVisitor<S> innerListVisitor = visitor.list();
		// The list is begun through the map visitor so that it sits under "v" inside ret. Its
		// entries then go through the list visitor.
		Object flatmap = innerVisitor.beginList(state, ret, "v");
		for (Map.Entry<?, ?> kv : map.entrySet()) {
			// The return values are dropped because the list scope is updated in place, either the
			// builder list or the shared stringer.
			visit(kv.getKey(), innerListVisitor, state, flatmap, null);
			visit(kv.getValue(), innerListVisitor, state, flatmap, null);
		}
		innerVisitor.endList(state, ret, "v", flatmap);
		return visitor.endMap(state, scope, key, ret);
	}
	
	private static <K, V> Map<K, V> createMap() {
		return new HashMap<K, V>();
	}
	
	/**
	 * <p>Get the message from a {@link Throwable} or the value from calling {@link Object#toString()}
	 * on a given {@link Object}.
	 * 
	 * @param val The object or throwable
	 * @return String
	 */
	private static String toString(Object val) {
		// For a Throwable this is getMessage(), which may be null, and then str is left out.
		return val == null ? null : (val instanceof Throwable) ? ((Throwable) val).getMessage() : val.toString();
	}
	
	public static class Api1 {
		public static Map<String, Object> parseJsonObject(String str) throws JSONException {
			return CollectionUtil.toMap(new JSONObject(str));
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class Api11 {
		public static Map<String, Object> parseJsonObject(String str) throws JSONException {
			return (Map<String, Object>) parseJsonValue(str, BUILDER_OUTER, null);
		}
		public static <S> Object parseJsonValue(String str, IVisitor<S> visitor, S state) throws JSONException {
			try {
				JsonReader reader = new JsonReader(new StringReader(str));
				// Lenient mode accepts some input that strict JSON rejects.
				reader.setLenient(true);
				// Only the first top-level value is read. Any text after it is ignored.
				return parseJsonValue(reader, visitor, state, null, null);
			} catch (JSONException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		public static <S> Object parseJsonValue(JsonReader reader, IVisitor<S> visitor, S state, Object scope, String key) throws Exception {
			Object result;
			JsonToken token = reader.peek();
			if (token == JsonToken.BEGIN_OBJECT) {
				result = parseJsonObject(reader, visitor, state, scope, key);
			} else if (token == JsonToken.BEGIN_ARRAY) {
				result = parseJsonArray(reader, visitor, state, scope, key);
			} else if (token == JsonToken.BOOLEAN) {
				boolean b = reader.nextBoolean();
				result = visitor.val(state, scope, key, b);
			} else if (token == JsonToken.NULL) {
				reader.nextNull();
				result = visitor.val(state, scope, key, null);
			} else if (token == JsonToken.NUMBER) {
				// Numbers are read as text to pick the type: "42" gives Long 42, while "4.2" or
				// "1e3" gives Double. An integer beyond the long range throws
				// NumberFormatException, which reaches the caller as a RuntimeException.
				String s = reader.nextString();
				if (s.contains(".") || s.contains("e") || s.contains("E")) {
					result = visitor.val(state, scope, key, Double.parseDouble(s));
				} else {
					result = visitor.val(state, scope, key, Long.parseLong(s));
				}
			} else if (token == JsonToken.STRING) {
				String s = reader.nextString();
				result = visitor.val(state, scope, key, s);
			} else {
				// Reached for any other token, such as END_DOCUMENT.
				throw new JSONException("Unexpected token " + token);
			}
			return result;
		}
		public static <S> Object parseJsonObject(JsonReader reader, IVisitor<S> visitor, S state, Object scope, String key) throws Exception {
			reader.beginObject();
			IVisitor<S> innerVisitor = visitor.map();
			Object ret = visitor.beginMap(state, scope, key);
			for (;;) {
				JsonToken token = reader.peek();
				if (token == JsonToken.END_OBJECT) {
					reader.endObject();
					return visitor.endMap(state, scope, key, ret);
				}
				if (token != JsonToken.NAME) throw new JSONException("Expected } or name but found " + token);
				String key2 = reader.nextName();
				ret = parseJsonValue(reader, innerVisitor, state, ret, key2);
			}
		}
		public static <S> Object parseJsonArray(JsonReader reader, IVisitor<S> visitor, S state, Object scope, String key) throws Exception {
			reader.beginArray();
			IVisitor<S> innerVisitor = visitor.list();
			Object ret = visitor.beginList(state, scope, key);
			for (;;) {
				JsonToken token = reader.peek();
				if (token == JsonToken.END_ARRAY) {
					reader.endArray();
					return visitor.endList(state, scope, key, ret);
				}
				ret = parseJsonValue(reader, innerVisitor, state, ret, null);
			}
		}
	}
	
}
