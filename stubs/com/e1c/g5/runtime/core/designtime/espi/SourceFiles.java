/* Stub (stubs/) of the host platform's source file factory. */
package com.e1c.g5.runtime.core.designtime.espi;

public final class SourceFiles {

	private SourceFiles() {
	}

	public static SourcePath of(String path) {
		return new SourcePath(path);
	}
}
