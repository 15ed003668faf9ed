/* Stub (stubs/) of the host platform's connections manager. */
package com.e1c.g5rt.datalayer.database;

import com._1c.dmf.sql.SqlIdentifier;

public interface IDatabaseConnectionsManager {

	DataSource getDataSource(IDatabaseConnectionInfo info);

	interface DataSource {

		Introspection getIntrospection();
	}

	interface Introspection {

		boolean tableExists(SqlIdentifier table);
	}
}
