/* Stub (stubs/) of the host platform's source file path: segments joined by '/'. */
package com.e1c.g5.runtime.core.designtime.espi;

public final class SourcePath {

	private final String path;

	SourcePath(String path) {
		this.path = path;
	}

	/**
	 * The last segment.
	 */
	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Whether the given path's segments begin this one: "Std/a" starts with "Std", "Stdlib" does not.
	 */
	public boolean startsWith(SourcePath prefix) {
		return path.equals(prefix.path) || path.startsWith(prefix.path + '/');
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SourcePath && path.equals(((SourcePath)obj).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
