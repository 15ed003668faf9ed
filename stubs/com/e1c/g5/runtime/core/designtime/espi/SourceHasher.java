/* Stub (stubs/) of the host platform's source hasher: SHA-256 of a file's content, 32 bytes. */
package com.e1c.g5.runtime.core.designtime.espi;

import com.e1c.g5rt.bytes.ByteString;
import com.google.common.hash.Hashing;

public enum SourceHasher implements SourceHashing {

	INSTANCE;

	@Override
	public Result hash(SourceFile file) {
		ByteString.Output hash = ByteString.newOutput(32);
		hash.writeBytes(Hashing.sha256().hashBytes(file.getData().asUnsafeByteArray()).asBytes());
		return new Result(hash.toByteString());
	}
}
