/*
 * Stub (stubs/) of the host platform's provider of statement caches by database type. The stub's
 * connections translate each statement as they run it, so every type gets the cache that keeps nothing.
 */
package com.e1c.g5.treesql.execution.cache;

public final class TreeSqlCacheForStorageProvider {

	public TreeSqlCacheForStorageProvider(int size) {
	}

	public ITreeSqlCache get(String databaseType) {
		return FakeTreeSqlCache.INSTANCE;
	}
}
