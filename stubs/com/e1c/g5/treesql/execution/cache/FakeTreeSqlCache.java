/* Stub (stubs/) of the host platform's cache that keeps nothing. */
package com.e1c.g5.treesql.execution.cache;

public enum FakeTreeSqlCache implements ITreeSqlCache {
	INSTANCE
}
