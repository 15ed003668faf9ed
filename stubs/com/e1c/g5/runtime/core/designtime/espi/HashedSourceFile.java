/* Stub (stubs/) of the host platform's source file with its hash, its content, or both. */
package com.e1c.g5.runtime.core.designtime.espi;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;

public final class HashedSourceFile implements SourceFileDescriptor {

	private final SourcePath path;
	private final ByteString data;
	private final ByteString hash;

	private HashedSourceFile(String path, @Nullable ByteString data, @Nullable ByteString hash) {
		this.path = SourceFiles.of(path);
		this.data = data;
		this.hash = hash;
	}

	public static HashedSourceFile withData(String path, ByteString data, @Nullable ByteString hash) {
		return new HashedSourceFile(path, data, hash);
	}

	public static HashedSourceFile withHash(String path, ByteString hash) {
		return new HashedSourceFile(path, null, hash);
	}

	@Override
	public SourcePath getPath() {
		return path;
	}

	@Override
	public ByteString getData() {
		return data;
	}

	@Override
	public ByteString getHash() {
		return hash;
	}
}
