/* Stub (stubs/) of the host platform's snapshot of source files. */
package com.e1c.g5.runtime.core.prjsource.common.espi;

public interface SourceFilesSnapshot {

	String getTag();
}
