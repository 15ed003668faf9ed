/* Stub (stubs/) of the host platform's SQL identifier. */
package com._1c.dmf.sql;

public final class SqlIdentifier {

	private final String name;

	private SqlIdentifier(String name) {
		this.name = name;
	}

	public static SqlIdentifier name(String name) {
		return new SqlIdentifier(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
