// Stand-in for the host framework's JSON array interface (com.taurus), which cannot be had.
package com.taurus.core.entity;

/** A JSON array. */
public interface ITArray {

	int size();

	/** The live element: changes to it change this array. */
	ITObject getTObject(int index);

	/** The element as an Integer (coerced from any number), null for a JSON null. */
	Integer getInt(int index);

	void addTObject(ITObject value);

	void addInt(int value);

	void addString(String value);

	/** Removes the element; the later ones move down by one. */
	void del(int index);

	String toJson();
}
