// Stand-in for the host framework's JSON object (com.taurus), which cannot be had.
package com.taurus.core.entity;

import java.math.BigDecimal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/** An ITObject over a Gson JsonObject. */
public class TObject implements ITObject {

	private final JsonObject json;

	public TObject() {
		this(new JsonObject());
	}

	TObject(JsonObject json) {
		this.json = json;
	}

	public static ITObject newInstance() {
		return new TObject();
	}

	/** Parses a JSON object; throws an unchecked exception for anything else. */
	public static ITObject newFromJsonData(String data) {
		return new TObject(JsonParser.parseString(data).getAsJsonObject());
	}

	JsonObject json() {
		return json;
	}

	/** The value as a number: null for null, 1/0 for booleans, parsed for numeric strings. */
	static Number number(JsonElement e) {
		if (e == null || e.isJsonNull()) {
			return null;
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isNumber()) {
			return p.getAsNumber();
		}
		if (p.isBoolean()) {
			return p.getAsBoolean() ? 1 : 0;
		}
		return new BigDecimal(p.getAsString().trim());
	}

	private JsonElement value(String key) {
		JsonElement e = json.get(key);
		return e == null || e.isJsonNull() ? null : e;
	}

	private void put(String key, JsonElement value) {
		if (value == null) {
			json.remove(key);
		} else {
			json.add(key, value);
		}
	}

	@Override
	public Integer getInt(String key) {
		Number n = number(value(key));
		return n == null ? null : n.intValue();
	}

	@Override
	public Long getLong(String key) {
		Number n = number(value(key));
		return n == null ? null : n.longValue();
	}

	@Override
	public Double getDouble(String key) {
		Number n = number(value(key));
		return n == null ? null : n.doubleValue();
	}

	@Override
	public String getString(String key) {
		JsonElement e = value(key);
		if (e == null) {
			return null;
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	@Override
	public String getUtfString(String key) {
		return getString(key);
	}

	@Override
	public boolean getBoolean(String key) {
		JsonElement e = value(key);
		if (e == null) {
			return false;
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isBoolean()) {
			return p.getAsBoolean();
		}
		if (p.isNumber()) {
			return p.getAsDouble() != 0;
		}
		return Boolean.parseBoolean(p.getAsString().trim());
	}

	@Override
	public ITObject getTObject(String key) {
		JsonElement e = value(key);
		return e == null ? null : new TObject(e.getAsJsonObject());
	}

	@Override
	public ITArray getTArray(String key) {
		JsonElement e = value(key);
		return e == null ? null : new TArray(e.getAsJsonArray());
	}

	@Override
	public boolean containsKey(String key) {
		return value(key) != null;
	}

	@Override
	public void putInt(String key, int value) {
		json.addProperty(key, value);
	}

	@Override
	public void putLong(String key, long value) {
		json.addProperty(key, value);
	}

	@Override
	public void putDouble(String key, Double value) {
		put(key, value == null ? null : new JsonPrimitive(value));
	}

	@Override
	public void putBoolean(String key, boolean value) {
		json.addProperty(key, value);
	}

	@Override
	public void putString(String key, String value) {
		put(key, value == null ? null : new JsonPrimitive(value));
	}

	@Override
	public void putUtfString(String key, String value) {
		putString(key, value);
	}

	@Override
	public void putTObject(String key, ITObject value) {
		put(key, value == null ? null : ((TObject) value).json);
	}

	@Override
	public void putTArray(String key, ITArray value) {
		put(key, value == null ? null : ((TArray) value).json());
	}

	@Override
	public void remove(String key) {
		json.remove(key);
	}

	@Override
	public void del(String key) {
		json.remove(key);
	}

	@Override
	public String toJson() {
		return json.toString();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
