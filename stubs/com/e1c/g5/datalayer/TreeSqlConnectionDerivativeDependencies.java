/*
 * Stub (stubs/) of the host platform's schema handed to a TreeSQL connection. The stub's
 * connections run their statements as SQL on the database's own tables, so it holds nothing.
 */
package com.e1c.g5.datalayer;

public final class TreeSqlConnectionDerivativeDependencies {

	TreeSqlConnectionDerivativeDependencies() {
	}
}
