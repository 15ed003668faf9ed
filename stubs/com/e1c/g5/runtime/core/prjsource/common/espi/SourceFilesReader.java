/* Stub (stubs/) of the host platform's paged reader of a snapshot's files (a cursor). */
package com.e1c.g5.runtime.core.prjsource.common.espi;

import com.e1c.g5.runtime.core.designtime.espi.SourceFile;

import java.util.Collection;

public interface SourceFilesReader extends AutoCloseable {

	/**
	 * The next page of files; an empty one when all are read.
	 */
	Collection<? extends SourceFile> readFiles(int maxFiles);

	@Override
	void close();
}
