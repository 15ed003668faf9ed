/* Stub (stubs/) of the host platform's source file: a path and its content. */
package com.e1c.g5.runtime.core.designtime.espi;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;

public interface SourceFile {

	SourcePath getPath();

	/**
	 * The content; null where only the path or the hash is known.
	 */
	@Nullable
	ByteString getData();

	static SourceFile fromByteString(String path, ByteString data) {
		return HashedSourceFile.withData(path, data, null);
	}
}
