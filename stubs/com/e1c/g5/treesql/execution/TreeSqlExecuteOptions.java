/* Stub (stubs/) of the host platform's query options; the stub reads every row set the same way. */
package com.e1c.g5.treesql.execution;

public enum TreeSqlExecuteOptions {
	NO_CURSOR
}
