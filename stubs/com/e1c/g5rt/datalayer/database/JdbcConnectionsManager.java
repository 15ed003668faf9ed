/* Stub-own (stubs/): the connections manager that a host hands in, asking a JDBC database's metadata. */
package com.e1c.g5rt.datalayer.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public final class JdbcConnectionsManager implements IDatabaseConnectionsManager {

	/**
	 * Unquoted names are kept in upper case by H2, and are looked up so.
	 */
	@Override
	public DataSource getDataSource(IDatabaseConnectionInfo info) {
		return () -> table -> {
			try (Connection connection = DriverManager.getConnection(info.getUrl());
					ResultSet tables = connection.getMetaData().getTables(null, null,
							table.toString().toUpperCase(Locale.ROOT), null)) {
				return tables.next();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		};
	}
}
