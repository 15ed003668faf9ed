/* Stub (stubs/) of the host platform's data layer. */
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;

import java.util.List;

public interface IG5DataLayer {

	/**
	 * Brings the database from the tables of fromViews to those of toViews, with the actual
	 * conversions.
	 */
	void simpleMigrate(IDatabaseConnectionInfo info, List<ITableView> fromViews, List<ITableView> toViews);

	/**
	 * Brings the database from the tables of fromViews to those of toViews: a table only in toViews
	 * is created, a table in both gets the columns that fromViews lacks.
	 */
	void simpleMigrate(IDatabaseConnectionInfo info, List<ITableView> fromViews, List<ITableView> toViews,
			IDBMSSpecificConversionsProvider.Version version);

	ITreeSqlConnection createConnection(IDatabaseConnectionInfo info, TreeSqlConnectionDerivativeDependencies dependencies,
			ITreeSqlCache cache);

	String getDatabaseType(IDatabaseConnectionInfo info);
}
