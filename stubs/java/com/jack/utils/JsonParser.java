/* Stand-in for the app maker's com.jack library (not served by any registry): JSON to and from objects, handed on to Gson. */
package com.jack.utils;

import com.google.gson.Gson;

public class JsonParser {

	private static final Gson GSON = new Gson();

	/** The object read from json, or null for null input or JSON that does not fit clz. */
	public static <T> T deserializeByJson(String json, Class<T> clz) {
		if (json == null || clz == null) {
			return null;
		}
		try {
			return GSON.fromJson(json, clz);
		} catch (RuntimeException e) {
			Trace.e("JsonParser: cannot read " + clz.getSimpleName() + " from " + json + ": " + e);
			return null;
		}
	}

	public static String serializeToJson(Object obj) {
		return GSON.toJson(obj);
	}
}
