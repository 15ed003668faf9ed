/*
 * Gives each test instance its own in-memory H2 database, along with helpers that make storage
 * objects over it and build older tables from view definitions. Rows go in through a TreeSQL
 * connection and come back as plain JDBC columns. Further helpers convert between text, UTF-8 byte
 * strings and source files. All instances share the data layer and the connections manager; only
 * the connection info differs.
 */
package com.e1c.g5rt.prjstorage.local;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.JdbcDataLayer;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5.runtime.core.designtime.espi.SourcePath;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.cache.FakeTreeSqlCache;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.JdbcConnectionInfo;
import com.e1c.g5rt.datalayer.database.JdbcConnectionsManager;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new in-memory H2 database, reached through the stub data layer, connection info and connections
 * manager as a host would hand them in.
 */
final class TestDatabase {

	static final IG5DataLayer DATA_LAYER = new JdbcDataLayer();
	static final IDatabaseConnectionsManager CONNECTIONS = new JdbcConnectionsManager();
	/**
	 * Numbers the databases storage1, storage2 and so on, so instances in one JVM never share
	 * data.
	 */
	private static final AtomicInteger COUNT = new AtomicInteger();

	/**
	 * DB_CLOSE_DELAY=-1 keeps an H2 in-memory database alive after its last connection closes;
	 * without it, each helper's closed connection would drop the tables and rows that the next one
	 * expects.
	 */
	final IDatabaseConnectionInfo info =
			new JdbcConnectionInfo("jdbc:h2:mem:storage" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1");

	SourceFilesSnapshotStorage newStorage() {
		// Returns a new storage object on every call; tests use a second one to show that
		// snapshots load from the tables by tag.
		return new SourceFilesSnapshotStorage(DATA_LAYER, info, CONNECTIONS);
	}

	/**
	 * The tables of an older schema, as an older program made them.
	 */
	void createTables(List<ITableView> views) {
		// Migrating from an empty list creates every table in views, since the data layer creates
		// each table that is missing from the first list.
		DATA_LAYER.simpleMigrate(info, Collections.emptyList(), views);
	}

	void insert(String table, List<ShortName> columns, Object... values) {
		// No schema dependencies are passed, and the connection is closed after its single
		// statement; the values must come in the order of the columns.
		try (ITreeSqlConnection connection = DATA_LAYER.createConnection(info, null, FakeTreeSqlCache.INSTANCE)) {
			connection.executeDml(QueryConstruct.insert(QueryConstruct.into(table),
					QueryConstruct.columns(columns.toArray(new ShortName[0])), QueryConstruct.values(values)));
		}
	}

	/**
	 * The first column of each row that the query gives.
	 */
	List<Object> column(String query) throws SQLException {
		List<Object> values = new ArrayList<>();
		// Reads through plain JDBC, outside the storage, so a test sees exactly what was written;
		// getObject gives H2's own types, such as Long for COUNT(*) and byte[] for binary columns.
		try (Connection connection = DriverManager.getConnection(info.getUrl());
				ResultSet rows = connection.createStatement().executeQuery(query)) {
			while (rows.next()) {
				values.add(rows.getObject(1));
			}
		}
		return values;
	}

	static ByteString bytes(String text) {
		ByteString.Output output = ByteString.newOutput(text.length());
		output.writeBytes(text.getBytes(StandardCharsets.UTF_8));
		return output.toByteString();
	}

	static SourceFile file(String path, String text) {
		return SourceFile.fromByteString(path, bytes(text));
	}

	static String text(ByteString bytes) {
		// Reads the byte string's array directly and decodes it as UTF-8, the reverse of bytes.
		return new String(bytes.asUnsafeByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Each path with its content, in path order.
	 */
	static Map<String, String> texts(Map<SourcePath, ? extends SourceFile> files) {
		// Keys are turned into strings so the result compares equal with Map.of literals of plain
		// names.
		Map<String, String> texts = new TreeMap<>();
		files.forEach((path, file) -> texts.put(path.toString(), text(file.getData())));
		return texts;
	}
}
