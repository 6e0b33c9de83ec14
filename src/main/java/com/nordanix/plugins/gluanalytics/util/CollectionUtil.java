/*
 * Helpers that move data between JSON text, org.json objects, Android Bundles and plain Java maps
 * and lists, and write maps and lists back out through a JSONStringer. Parsing picks a streaming
 * JsonReader path or an org.json path by API level, and both end in HashMap and ArrayList trees
 * built by createMap. Output comes in two styles. addValue and putAll write values as they are,
 * while the writeSanitized methods drop null and empty entries from maps and write booleans as 1
 * or 0, using the deep isEmpty check to decide what counts as empty.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CollectionUtil {

	@SuppressWarnings("unchecked")
	public static Map<String, Object> parseJsonObject(final String str) throws JSONException {
		// On Honeycomb and later the lenient JsonReader path runs and types numbers as Long or
		// Double. Below that the text goes through JSONObject and toMap, so number types are
		// whatever JSONObject produced.
		return (Map<String, Object>)(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 
				Api11.parseJsonObject(str) : Api1.parseJsonObject(str));
	}

	public static void putIfNotEmpty(final JSONStringer json, final String key, final String val) throws JSONException {
		if (!TextUtils.isEmpty(val)) {
			json.key(key).value(val);
		}
	}

	/**
	 * Unlike the String overload, an empty string is still written and only null is skipped. Maps
	 * and lists are written as nested JSON through addValue.
	 */
	public static void putIfNotNull(final JSONStringer json, final String key, final Object val) throws JSONException {
		if (val != null) {
			json.key(key);
			addValue(json, val);
		}
	}

	/**
	 * When the predicate holds, the value is stored even if it is null.
	 */
	public static void putIf(final Map<String, Object> map, final boolean predicate, final String key, final Object val) {
		if (predicate) {
			map.put(key, val);
		}
	}

	public static void putIfNotEmpty(final Map<String, ? super String> map, final String key, final String val) {
		if (!TextUtils.isEmpty(val)) {
			map.put(key, val);
		}
	}

	public static void putIfNotNull(final Map<String, Object> map, final String key, final Object val) {
		if (val != null) {
			map.put(key, val);
		}
	}

	public static void putAll(final Map<String, Object> map, final Map<String, ?> otherMap) {
		if (otherMap != null) {
			map.putAll(otherMap);
		}
	}

	/**
	 * Writes key/value pairs only, so the stringer must already be inside an object; JSONStringer
	 * throws JSONException otherwise.
	 */
	public static void putAll(final JSONStringer json, final Map<String, ?> map) throws JSONException {
		for (Map.Entry<String, ?> kv : map.entrySet()) {
			json.key(kv.getKey());
			addValue(json, kv.getValue());
		}
	}

	public static void addAll(final JSONStringer json, final Collection<?> coll) throws JSONException {
		for (Object v : coll) {
			addValue(json, v);
		}
	}

	/**
	 * Only Map and List become nested JSON. Any other value, including a Set or an array, goes
	 * straight to JSONStringer.value.
	 */
	public static void addValue(final JSONStringer json, final Object val) throws JSONException {
		if (val instanceof Map) {
			json.object();
			putAll(json, (Map<String, ?>)val);
			json.endObject();
		}
		else if (val instanceof List) {
			json.array();
			addAll(json, (Collection<?>)val);
			json.endArray();
		}
		else {
			json.value(val);
		}
	}

	/**
	 * Filtering happens only for map entries. Nulls and empty strings inside a list are still
	 * written, and a nested map that is empty is written as {}.
	 */
	public static void writeSanitizedList(final JSONStringer json, final List<?> list) throws JSONException {
		json.array();
		for (Object v : list) {
			if (v instanceof Map) {
				writeSanitizedMap(json, (Map<String, ?>)v);
			}
			else if (v instanceof List) {
				writeSanitizedList(json, (List<?>)v);
			}
			else {
				writeSanitizedValue(json, v);
			}
		}
		json.endArray();
	}

	/**
	 * Example: {a:"", b:{c:null}, d:[], e:true} writes {"e":1}. Here a is an empty string, b is
	 * empty by the deep isEmpty rule, d is an empty list, and the boolean becomes 1.
	 */
	public static void writeSanitizedMap(final JSONStringer json, final Map<String, ?> map) throws JSONException {
		json.object();
		for (Map.Entry<String, ?> kv : map.entrySet()) {
			final Object v = kv.getValue();
			// Null values are skipped with no key written.
			if (v == null) {
			}

			// Only put non-null or non-empty objects
			else if (v instanceof String) {
				final String s = (String)v;
				if (s.length() > 0) {
					json.key(kv.getKey()).value(s);
				}
			}
			else if (v instanceof Map) {
				final Map<String, ?> subMap = (Map<String, ?>)v;
				if (!isEmpty(subMap)) {
					json.key(kv.getKey());
					writeSanitizedMap(json, subMap);
				}
			}
			else if (v instanceof List) {
				final List<?> list = (List<?>)v;
				if (!isEmpty(list)) {
					json.key(kv.getKey());
					writeSanitizedList(json, list);
				}
			}

			// Must be primitive types
			else {
				json.key(kv.getKey());
				writeSanitizedValue(json, v);
			}
		}
		json.endObject();
	}

	/**
	 * Returns true if the list is empty.
	 */
	public static boolean isEmpty(final List<?> list) {
		// Shallow, unlike the map check: a list holding only null or "" counts as non-empty, so
		// writeSanitizedMap still writes it.
		return list.isEmpty();
	}

	/**
	 * Returns true if the map holds only null values, empty strings, empty lists
	 * and maps that are themselves empty by this rule.
	 * 
	 * Problem is we might have something like this:
	 * m:[k1:[],k2:[],k3:[]]
	 * 
	 * To verify it is empty we must have an intentional recursive function. 
	 */
	public static boolean isEmpty(final Map<?, ?> map) {
		boolean result = true;

		// Deep null-safe and empty check
		if (!map.isEmpty()) {
			// The label lets the first non-empty value end the scan at once; result only ever
			// moves from true to false.
			values:
				for (Object v : map.values()) {
					if (v == null) {
					}
					else if (v instanceof Map) {
						if (!isEmpty((Map<?, ?>)v)) {
							result = false;
							break values;
						}
					}
					else if (v instanceof List) {
						if (!isEmpty((List<?>)v)) {
							result = false;
							break values;
						}
					}
					else if ((v instanceof String && ((String)v).length() > 0)) {
						result = false;
						break values;
					}
					else if (!(v instanceof String)) {
						result = false;
						break values;
					}
				}
		}

		return result;
	}
	
	public static Map<String, Object> toMap(final Bundle bundle) {
		// The cast holds because a Bundle always comes back as a map; a null bundle returns null.
		return (Map<String, Object>)toSimpleJavaTypes(bundle);
	}

	public static Map<String, Object> toMap(final JSONObject json) {
		return (Map<String, Object>)toSimpleJavaTypes(json);
	}

	public static <K, V> Map<K, V> createMap() {
		return new HashMap<K, V>();
	}

	/**
	 * Arguments alternate key, value. An odd count reads past the end and throws
	 * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
	 */
	public static <K, V> Map<K, V> createMap(final Object... keyValuePairs) {
		final Map<Object, Object> ret = createMap();
		for (int i = 0, len = keyValuePairs.length; i < len; i += 2) {
			ret.put(keyValuePairs[i], keyValuePairs[i + 1]);
		}
		return (Map<K, V>)ret;
	}

	/**
	 * Only the top level is copied, so nested maps and lists stay shared with the source; a null
	 * source gives an empty map.
	 */
	public static <K, V> Map<K, V> shallowClone(final Map<K, V> data) {
		final Map<K, V> data2 = createMap();
		if (data != null) {
			data2.putAll(data);
		}
		return data2;
	}

	/**
	 * Recursively rebuilds a value from Strings, Numbers, Booleans, null, ArrayLists and HashMaps,
	 * so callers get no org.json or Bundle objects back.
	 */
	private static Object toSimpleJavaTypes(final Object val) {
		Object result = null;

		// Simple types, pass through
		if ((val == null)
				|| (val instanceof String)
				|| (val instanceof Number)
				|| (val instanceof Boolean)) {
			// Null is matched here first, so the later val.getClass() call never runs on null.
			result = val;
		}

		// Cast to string
		else if ((val instanceof CharSequence)
				|| (val instanceof Character)) {
			// Reached only by non-String CharSequences and by Characters, since String matched
			// above.
			result = val.toString();
		}

		// Convert collection to ArrayList, recursive
		else if (val instanceof Iterable<?>) {
			final List<Object> ret = new ArrayList<Object>();
			result = ret;
			for (Object v : ((Iterable<?>)val)) {
				ret.add(toSimpleJavaTypes(v));
			}
		}

		// Convert array to ArrayList, recursive
		else if (val.getClass().isArray()) {
			final List<Object> ret = new ArrayList<Object>();
			result = ret;
			// java.lang.reflect.Array also reads primitive arrays, so an int[] {1, 2} becomes a
			// list of the boxed Integers 1 and 2.
			for (int i = 0, len = Array.getLength(val); i < len; i++) {
				Object v = Array.get(val, i);
				ret.add(toSimpleJavaTypes(v));
			}
		}

		// Convert android bundle to HashMap, recursive
		else if (val instanceof Bundle) {
			final Map<String, Object> ret = createMap();
			result = ret;
			final Bundle bundle = (Bundle)val;
			for (String key : bundle.keySet()) {
				final Object v = bundle.get(key);
				ret.put(key, toSimpleJavaTypes(v));
			}
		}

		// Convert json array to ArrayList, recursive
		else if (val instanceof JSONArray) {
			final List<Object> ret = new ArrayList<Object>();
			result = ret;
			final JSONArray jsonArray = (JSONArray)val;
			for (int i = 0; i < jsonArray.length(); i++) {
				// opt returns JSONObject.NULL for a JSON null, which the NULL branch below turns
				// into a null list entry.
				ret.add(toSimpleJavaTypes(jsonArray.opt(i)));
			}
		}

		// Convert json object to HashMap, recursive
		else if (val instanceof JSONObject) {
			final Map<String, Object> ret = createMap();
			result = ret;
			final JSONObject jsonObject = (JSONObject)val;
			for (Iterator<String> it = jsonObject.keys(); it.hasNext();) {
				final String key = it.next();
				ret.put(key, toSimpleJavaTypes(jsonObject.opt(key)));
			}
		}

		// JSON null, return null
		else if (val == JSONObject.NULL) {
			// result stays null
		}

		// Any other types, throw an exception
		else if (true) {
			// Any type not matched above, such as a Date, aborts the whole conversion.
			throw new IllegalArgumentException(String.format(
					"Unsupported type %s", val.getClass()));
		}

		return result;
	}

	private static void writeSanitizedValue(final JSONStringer json, final Object val) throws JSONException {

		// Special case for Boolean to int, 0=false, 1=true
		if (val instanceof Boolean) {
			// Booleans become 1 or 0 as longs; every other value, null included, goes to
			// JSONStringer as it is.
			json.value((Boolean)val ? 1L : 0L);
		}
		else {
			json.value(val);
		}
	}

	public static class Api1 {

		public static Map<String, Object> parseJsonObject(final String str) throws JSONException {
			// JSONObject parses strictly, and the result is converted so nested JSONObject.NULL
			// values come back as Java null.
			return CollectionUtil.toMap(new JSONObject(str));
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class Api11 {

		public static Map<String, Object> parseJsonObject(final String str) throws JSONException {
			try {
				final JsonReader reader = new JsonReader(new StringReader(str));
				// Lenient mode lets JsonReader accept some non-standard JSON syntax that the
				// strict JSONObject path rejects, so the two API paths can differ on the same
				// text.
				reader.setLenient(true);
				return parseJsonObject(reader);
			}
			catch (IOException e) {
				throw Common.propagate(e);
			}
		}

		public static Object parseJsonValue(final JsonReader json) throws JSONException, IOException {
			Object result;
			// Dispatches on the peeked token without consuming it, so the matching next or begin
			// call below consumes exactly one value.
			final JsonToken token = json.peek();
			if (token == JsonToken.BEGIN_OBJECT) {
				result = parseJsonObject(json);
			}
			else if (token == JsonToken.BEGIN_ARRAY) {
				result = parseJsonArray(json);
			}
			else if (token == JsonToken.BOOLEAN) {
				result = json.nextBoolean();
			}
			else if (token == JsonToken.NULL) {
				json.nextNull();
				result = null;
			}
			else if (token == JsonToken.NUMBER) {
				final String s = json.nextString();
				// Numbers are read as text and typed by their spelling. "12" becomes Long 12,
				// while "1.5" or "1e3" become Double 1.5 and 1000.0. A whole number outside the
				// long range makes Long.parseLong throw NumberFormatException.
				if (s.contains(".") || s.contains("e") || s.contains("E")) {
					result = Double.parseDouble(s);
				}
				else {
					result = Long.parseLong(s);
				}
			}
			else if (token == JsonToken.STRING) {
				result = json.nextString();
			}
			else {
				throw new JSONException("Unexpected token " + token);
			}
			return result;
		}

		/**
		 * Expects the reader to sit at BEGIN_OBJECT; a repeated name keeps its last value.
		 */
		public static Map<String, Object> parseJsonObject(final JsonReader json) throws JSONException, IOException {
			final Map<String, Object> ret = createMap();
			json.beginObject();
			for (;;) {
				final JsonToken token = json.peek();
				if (token == JsonToken.END_OBJECT) {
					break;
				}
				if (token == JsonToken.NAME) {
					final String key = json.nextName();
					Object val = parseJsonValue(json);
					ret.put(key, val);
				}
				else {
					throw new JSONException("Expected } or name but found " + token);
				}
			}
			json.endObject();
			return ret;
		}

		public static List<Object> parseJsonArray(final JsonReader json) throws JSONException, IOException {
			final List<Object> ret = new ArrayList<Object>();
			json.beginArray();
			for (;;) {
				final JsonToken token = json.peek();
				if (token == JsonToken.END_ARRAY) {
					break;
				}
				// Each element is parsed whatever its token, so nested arrays and objects recurse
				// through parseJsonValue.
				ret.add(parseJsonValue(json));
			}
			json.endArray();
			return ret;
		}
	}
}
