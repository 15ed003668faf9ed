/* Stub-own (stubs/): the data layer that a host hands in, on a JDBC database (H2). */
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.datalayer.views.construction.Views;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.JdbcTreeSqlConnection;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class JdbcDataLayer implements IG5DataLayer {

	@Override
	public void simpleMigrate(IDatabaseConnectionInfo info, List<ITableView> fromViews, List<ITableView> toViews) {
		simpleMigrate(info, fromViews, toViews, IDBMSSpecificConversionsProvider.Version.ACTUAL);
	}

	@Override
	public void simpleMigrate(IDatabaseConnectionInfo info, List<ITableView> fromViews, List<ITableView> toViews,
			IDBMSSpecificConversionsProvider.Version version) {
		boolean intNumbers = version == IDBMSSpecificConversionsProvider.Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES;
		try (Connection connection = DriverManager.getConnection(info.getUrl());
				Statement statement = connection.createStatement()) {
			for (ITableView view : toViews) {
				Views.Table table = (Views.Table)view;
				Views.Table old = (Views.Table)fromViews.stream().filter(from -> from.getName().equals(table.name()))
						.findFirst().orElse(null);
				if (old == null) {
					List<String> columns = new ArrayList<>();
					for (Views.Field field : allFields(table)) {
						columns.add(field.ddl(intNumbers));
					}
					columns.add("PRIMARY KEY (" + table.keyFields().stream().map(key -> key.name().getNamePlain()) //$NON-NLS-1$
							.collect(Collectors.joining(", ")) + ')'); //$NON-NLS-1$
					statement.execute("CREATE TABLE " + table.name() + " (" + String.join(", ", columns) + ')'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					continue;
				}
				List<String> oldNames = allFields(old).stream().map(field -> field.name().getNamePlain())
						.collect(Collectors.toList());
				for (Views.Field field : allFields(table)) {
					if (!oldNames.contains(field.name().getNamePlain())) {
						statement.execute("ALTER TABLE " + table.name() + " ADD COLUMN " + field.ddl(intNumbers)); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Views.Field> allFields(Views.Table table) {
		List<Views.Field> fields = new ArrayList<>(table.keyFields());
		fields.addAll(table.fields());
		return fields;
	}

	@Override
	public ITreeSqlConnection createConnection(IDatabaseConnectionInfo info,
			TreeSqlConnectionDerivativeDependencies dependencies, ITreeSqlCache cache) {
		try {
			return new JdbcTreeSqlConnection(DriverManager.getConnection(info.getUrl()));
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The database's name in the JDBC URL: "h2" for jdbc:h2:...
	 */
	@Override
	public String getDatabaseType(IDatabaseConnectionInfo info) {
		return info.getUrl().split(":")[1]; //$NON-NLS-1$
	}
}
