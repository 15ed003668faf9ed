/*
 * Keeps one file per source path with the version of the update that last touched it; addFile uses
 * that version to accept or skip updates, and a fileless reference removes the path but still
 * records its version.
 */
package com.e1c.g5rt.prjstorage.local.internal;

import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5.runtime.core.designtime.espi.SourcePath;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public final class SourceFileIndex<File extends SourceFile>
{
	private final Map<SourcePath, Integer> fileVersions = new HashMap<>();

	private final Map<SourcePath, File> filesByPath = new HashMap<>();

	public void addFiles(Collection<File> files, int fileVersion)
	{
		for (File file : files)
			addFile(new SourceFileRef<>(file), fileVersion);
	}

	public void addFile(SourceFileRef<File> fileRef, int fileVersion)
	{
		SourcePath path = fileRef.path;
		// Skips only when the recorded version is lower than the incoming one: recorded 2,
		// incoming 5 is skipped; incoming 2 or 1 is applied.
		if (fileVersions.containsKey(path) && fileVersions.get(path) < fileVersion)
			return;

		if (fileRef.file != null)
			filesByPath.put(path, fileRef.file);
		else
			filesByPath.remove(path);

		fileVersions.put(path, fileVersion);
	}

	public Collection<File> getFiles()
	{
		return this.filesByPath.values();
	}

	public Map<SourcePath, File> getFileMap()
	{
		// Rekeys by each file's own getPath rather than the stored key.
		return StreamSupport.stream(this.filesByPath.values())
			.collect(Collectors.toMap(SourceFile::getPath, file -> file));
	}
}
