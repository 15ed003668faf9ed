/* Stub (stubs/) of the host platform's TreeSQL connection. */
package com.e1c.g5.treesql.execution;

import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.ast.statements.Statement;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;

import java.util.Collection;

public interface ITreeSqlConnection extends AutoCloseable {

	ITreeSqlRowSet executeQuery(SelectStatement statement);

	ITreeSqlRowSet executeQuery(SelectStatement statement, TreeSqlExecuteOptions options);

	void executeDml(Statement statement);

	/**
	 * Runs the statement once for each parameter set; nothing for none.
	 */
	void executeDmlBatch(Statement statement, Collection<? extends IHostParameterContainer> parameterSets);

	/**
	 * What runs from here until commit is one transaction; closing before commit rolls it back.
	 */
	void beginTransaction();

	void commit();

	boolean isClosed();

	@Override
	void close();
}
