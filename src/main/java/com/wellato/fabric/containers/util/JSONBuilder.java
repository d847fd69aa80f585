package com.wellato.fabric.containers.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;

/**
 * Defines a simple JSON builder utility.
 *
 */
public final class JSONBuilder implements JSONAware {
	private final Map<String, Object> map = new LinkedHashMap<>();

	/**
	 * Creates a new builder instance.
	 */
	public static JSONBuilder create() {
		return new JSONBuilder();
	}

	/**
	 * Creates a new builder instance with the given key-value pair.
	 */
	public static JSONBuilder createWith(String key, Object value) {
		return create().add(key, value);
	}

	/**
	 * Creates a new builder instance with the given key-value pairs.
	 */
	public static JSONBuilder createWith(String key1, Object value1, String key2, Object value2) {
		return createWith(key1, value1).add(key2, value2);
	}

	public static String toJSONString(Object element) {
		return JSONValue.toJSONString(element);
	}

	/**
	 * Adds the given key-value pair to the JSON structure. The value is omitted
	 * for null values.
	 */
	public JSONBuilder add(String key, Object value) {

		if (value != null) {
			this.map.put(key, value);
		}

		return this;
	}

	public JSONBuilder addList(String key, Object... values) {
		return add(key, Arrays.asList(values));
	}


	public Map<String, Object> asMap() {
		return this.map;
	}

	@Override
	public String toString() {
		return this.toJSONString();
	}

	@Override
	public String toJSONString() {
		return JSONValue.toJSONString(this.map);
	}

	private JSONBuilder() {
		// to prevent external instantiation
	}
}
