/* Stub-own (stubs/): runs TreeSQL statements as SQL with '?' parameters on a JDBC connection. */
package com.e1c.g5.treesql.execution;

import com.e1c.annotations.Nullable;
import com.e1c.g5.treesql.ast.SqlText;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.ast.statements.Statement;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;
import com.e1c.g5rt.bytes.ByteString;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ForwardingIterator;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class JdbcTreeSqlConnection implements ITreeSqlConnection {

	private final Connection connection;

	public JdbcTreeSqlConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * A JDBC call whose SQLException is rethrown unchecked.
	 */
	private interface SqlCall<T> {
		T call() throws SQLException;
	}

	private static <T> T unchecked(SqlCall<T> call) {
		try {
			return call.call();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public ITreeSqlRowSet executeQuery(SelectStatement statement) {
		return unchecked(() -> {
			PreparedStatement prepared = prepare(statement.render(), null);
			return new RowSet(prepared, prepared.executeQuery());
		});
	}

	@Override
	public ITreeSqlRowSet executeQuery(SelectStatement statement, TreeSqlExecuteOptions options) {
		return executeQuery(statement);
	}

	@Override
	public void executeDml(Statement statement) {
		unchecked(() -> {
			try (PreparedStatement prepared = prepare(statement.render(), null)) {
				return prepared.executeUpdate();
			}
		});
	}

	@Override
	public void executeDmlBatch(Statement statement, Collection<? extends IHostParameterContainer> parameterSets) {
		if (parameterSets.isEmpty()) {
			return;
		}
		SqlText text = statement.render();
		unchecked(() -> {
			try (PreparedStatement prepared = connection.prepareStatement(text.getSql())) {
				for (IHostParameterContainer parameters : parameterSets) {
					bind(prepared, text, parameters);
					prepared.addBatch();
				}
				return prepared.executeBatch();
			}
		});
	}

	private PreparedStatement prepare(SqlText text, @Nullable IHostParameterContainer parameters) throws SQLException {
		PreparedStatement prepared = connection.prepareStatement(text.getSql());
		bind(prepared, text, parameters);
		return prepared;
	}

	private static void bind(PreparedStatement prepared, SqlText text, @Nullable IHostParameterContainer parameters)
			throws SQLException {
		for (int i = 0; i < text.getValues().size(); i++) {
			Object value = text.getValues().get(i);
			if (value instanceof SqlText.HostParameter) {
				value = parameters.getValue(((SqlText.HostParameter)value).name());
			}
			prepared.setObject(i + 1, value instanceof ByteString ? ((ByteString)value).asUnsafeByteArray() : value);
		}
	}

	@Override
	public void beginTransaction() {
		unchecked(() -> {
			connection.setAutoCommit(false);
			return null;
		});
	}

	@Override
	public void commit() {
		unchecked(() -> {
			connection.commit();
			connection.setAutoCommit(true);
			return null;
		});
	}

	@Override
	public boolean isClosed() {
		return unchecked(connection::isClosed);
	}

	@Override
	public void close() {
		unchecked(() -> {
			if (!connection.isClosed() && !connection.getAutoCommit()) {
				connection.rollback();
			}
			connection.close();
			return null;
		});
	}

	/**
	 * Rows are read from the database as the iterator goes, each into a map of its own.
	 */
	private static final class RowSet implements ITreeSqlRowSet {

		private final PreparedStatement statement;
		private final ResultSet resultSet;

		RowSet(PreparedStatement statement, ResultSet resultSet) {
			this.statement = statement;
			this.resultSet = resultSet;
		}

		/**
		 * Past the last row, next() gives null instead of throwing, as detectVersion expects.
		 */
		@Override
		public Iterator<ITreeSqlRow> iterator() {
			Iterator<ITreeSqlRow> rows = new AbstractIterator<>() {
				@Override
				protected ITreeSqlRow computeNext() {
					return unchecked(() -> resultSet.next() ? readRow() : endOfData());
				}
			};
			return new ForwardingIterator<>() {
				@Override
				protected Iterator<ITreeSqlRow> delegate() {
					return rows;
				}

				@Override
				public ITreeSqlRow next() {
					return rows.hasNext() ? rows.next() : null;
				}
			};
		}

		private ITreeSqlRow readRow() throws SQLException {
			ResultSetMetaData metaData = resultSet.getMetaData();
			Map<String, Object> values = new HashMap<>();
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				values.put(metaData.getColumnLabel(i).toUpperCase(Locale.ROOT), resultSet.getObject(i));
			}
			return new Row(values);
		}

		@Override
		public void close() {
			unchecked(() -> {
				statement.close();
				return null;
			});
		}
	}

	/**
	 * Column labels are matched without regard to case, as the database keeps them.
	 */
	private record Row(Map<String, Object> values) implements ITreeSqlRow {

		private Object get(String label) {
			String key = label.toUpperCase(Locale.ROOT);
			if (!values.containsKey(key)) {
				throw new IllegalArgumentException("No column " + label); //$NON-NLS-1$
			}
			return values.get(key);
		}

		@Override
		public String getString(String label) {
			return Objects.toString(get(label), null);
		}

		@Override
		public BigDecimal getNumber(String label) {
			return Objects.requireNonNull(getNumberOrNull(label), label);
		}

		@Override
		public BigDecimal getNumberOrNull(String label) {
			Object value = get(label);
			return value == null || value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString());
		}

		@Override
		public ByteString getBytesOrNull(String label) {
			Object value = get(label);
			if (value == null) {
				return null;
			}
			ByteString.Output bytes = ByteString.newOutput(((byte[])value).length);
			bytes.writeBytes((byte[])value);
			return bytes.toByteString();
		}
	}
}
