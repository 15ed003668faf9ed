/* Stub (stubs/) of the host platform's cache of translated TreeSQL statements. */
package com.e1c.g5.treesql.execution.cache;

public interface ITreeSqlCache {
}
