// Stand-in for the host framework's JSON array (com.taurus), which cannot be had.
package com.taurus.core.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

/** An ITArray over a Gson JsonArray. */
public class TArray implements ITArray {

	private final JsonArray json;

	public TArray() {
		this(new JsonArray());
	}

	TArray(JsonArray json) {
		this.json = json;
	}

	public static ITArray newInstance() {
		return new TArray();
	}

	/** Parses a JSON array; throws an unchecked exception for anything else. */
	public static ITArray newFromJsonData(String data) {
		return new TArray(JsonParser.parseString(data).getAsJsonArray());
	}

	JsonArray json() {
		return json;
	}

	@Override
	public int size() {
		return json.size();
	}

	@Override
	public ITObject getTObject(int index) {
		JsonElement e = json.get(index);
		return e.isJsonNull() ? null : new TObject(e.getAsJsonObject());
	}

	@Override
	public Integer getInt(int index) {
		Number n = TObject.number(json.get(index));
		return n == null ? null : n.intValue();
	}

	@Override
	public void addTObject(ITObject value) {
		json.add(value == null ? JsonNull.INSTANCE : ((TObject) value).json());
	}

	@Override
	public void addInt(int value) {
		json.add(value);
	}

	@Override
	public void addString(String value) {
		json.add(value);
	}

	@Override
	public void del(int index) {
		json.remove(index);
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
