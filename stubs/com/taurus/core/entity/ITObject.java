// Stand-in for the host framework's JSON object interface (com.taurus), which cannot be had.
package com.taurus.core.entity;

/**
 * A JSON object. Getters return null for a missing key (or a JSON null); numeric getters coerce
 * any number and numeric strings. A put with a null value removes the key.
 */
public interface ITObject {

	Integer getInt(String key);

	Long getLong(String key);

	Double getDouble(String key);

	String getString(String key);

	String getUtfString(String key);

	/** False when the key is missing. */
	boolean getBoolean(String key);

	/** The live nested object: changes to it change this object. */
	ITObject getTObject(String key);

	/** The live nested array: changes to it change this object. */
	ITArray getTArray(String key);

	/** True when the key holds a value other than JSON null. */
	boolean containsKey(String key);

	void putInt(String key, int value);

	void putLong(String key, long value);

	void putDouble(String key, Double value);

	void putBoolean(String key, boolean value);

	void putString(String key, String value);

	void putUtfString(String key, String value);

	void putTObject(String key, ITObject value);

	void putTArray(String key, ITArray value);

	void remove(String key);

	void del(String key);

	String toJson();
}
