/* Stub (stubs/) of the host platform's name of a table column. */
package com.e1c.g5.datalayer.misc;

public final class ShortName {

	private final String namePlain;

	public ShortName(String namePlain) {
		this.namePlain = namePlain;
	}

	public String getNamePlain() {
		return namePlain;
	}
}
