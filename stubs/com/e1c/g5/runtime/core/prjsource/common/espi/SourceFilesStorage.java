/* Stub (stubs/) of the host platform's storage of source file snapshots. */
package com.e1c.g5.runtime.core.prjsource.common.espi;

import com.e1c.annotations.Nullable;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5.runtime.core.designtime.espi.SourcePath;

import java.util.Collection;
import java.util.Map;

public interface SourceFilesStorage {

	Map<SourcePath, ? extends SourceFile> getSourceFiles(SourceFilesSnapshot snapshot);

	Map<SourcePath, ? extends SourceFile> getSourceFilesForFile(SourcePath folder, SourceFilesSnapshot snapshot);

	Map<SourcePath, ? extends SourceFile> getSourceDescriptors(SourceFilesSnapshot snapshot);

	SourceFilesSnapshot createSnapshot(@Nullable SourceFilesSnapshot prevSnapshot, Collection<SourceFile> addedFiles,
			Collection<SourcePath> deletedFilesPaths);

	SourceFilesReader openSourceCursor(SourceFilesSnapshot snapshot);
}
