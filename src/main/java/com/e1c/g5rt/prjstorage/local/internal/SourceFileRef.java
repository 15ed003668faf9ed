/*
 * Pairs a source path with an optional file, so one type can carry either an added file or a
 * removal.
 */
package com.e1c.g5rt.prjstorage.local.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5.runtime.core.designtime.espi.SourcePath;

public final class SourceFileRef<File extends SourceFile>
{
	@Nullable
	public final File file;
	public final SourcePath path;

	SourceFileRef(File file)
	{
		this.file = file;
		this.path = file.getPath();
	}

	/**
	 * No file: marks a removal.
	 */
	SourceFileRef(SourcePath path)
	{
		this.path = path;
		this.file = null;
	}

}
