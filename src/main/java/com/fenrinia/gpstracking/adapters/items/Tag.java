/*
 * Holds one mutable string value, null until setValue is called.
 */
package com.fenrinia.gpstracking.adapters.items;

public final class Tag {

	String value;

	public final void setValue(String value) {

		this.value = value;
	}

	public final String getValue() {

		return value;
	}
}
