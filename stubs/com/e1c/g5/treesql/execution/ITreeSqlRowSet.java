/* Stub (stubs/) of the host platform's query result. */
package com.e1c.g5.treesql.execution;

public interface ITreeSqlRowSet extends Iterable<ITreeSqlRow>, AutoCloseable {

	@Override
	void close();
}
