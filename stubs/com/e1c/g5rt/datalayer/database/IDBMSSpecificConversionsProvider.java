/* Stub (stubs/) of the host platform's database-specific conversions. */
package com.e1c.g5rt.datalayer.database;

public interface IDBMSSpecificConversionsProvider {

	/**
	 * How values are kept: ACTUAL as the tables declare them, USE_DB_INT_TYPE_FOR_NUMERIC_VALUES
	 * with numeric columns as database integers.
	 */
	enum Version {
		ACTUAL,
		USE_DB_INT_TYPE_FOR_NUMERIC_VALUES
	}
}
