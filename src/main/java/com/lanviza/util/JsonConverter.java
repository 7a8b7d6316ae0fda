/*
 * Converts sets, lists, maps and Android Bundles into org.json values. The map and Bundle
 * converters walk their entries and recurse into values that are lists, maps or bundles. The array
 * converters put elements as they are, without converting nested collections.
 */
package com.lanviza.util;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A converter that converts Java objects to corresponding JSON objects.
 * Note that it's most likely a very shallow implementation that only works with really simple Java classes.
 */
public class JsonConverter {

	public static JSONArray toJsonArray(final Set<?> set) {
		if (set == null) {
			// A null set gives null, whereas the List overload has no such check and throws
			// NullPointerException on null.
			return null;
		}
		final JSONArray jsonArray = new JSONArray();
		for (final Object o : set) {
			jsonArray.put(o);
		}
		return jsonArray;
	}

	public static JSONArray toJsonArray(final List<?> list) {
		final JSONArray jsonArray = new JSONArray();
		for (final Object o : list) {
			jsonArray.put(o);
		}
		return jsonArray;
	}

	public static JSONObject toJsonObject(final Map<String, Object> map) throws JSONException {

		final JSONObject jsonObject = new JSONObject();

		for (final String key : map.keySet()) {
			Object value = map.get(key);
			if (value instanceof List<?>) {
				value = toJsonArray((List<?>) value);
			} else if (value instanceof Map<?, ?>) {
				// The cast is unchecked: a nested map with non-String keys fails with
				// ClassCastException when its keys are iterated. Set values are not converted and
				// reach JSONObject.put as they are.
				value = toJsonObject((Map<String, Object>) value);
			} else if (value instanceof Bundle) {
				value = toJsonObject((Bundle) value);
			}

			// A null value makes JSONObject.put remove the key, so null entries are left out of
			// the result.
			jsonObject.put(key, value);
		}

		return jsonObject;
	}

	public static JSONObject toJsonObject(final Bundle bundle) throws JSONException {
		if (bundle == null) {
			return null;
		}
		final JSONObject jsonObject = new JSONObject();

		for (final String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof List<?>) {
				value = toJsonArray((List<?>) value);
			} else if (value instanceof Map<?, ?>) {
				value = toJsonObject((Map<String, Object>) value);
			} else if (value instanceof Bundle) {
				value = toJsonObject((Bundle) value);
			}

			jsonObject.put(key, value);
		}

		return jsonObject;
	}
}
