/* Stub (stubs/) of the host platform's source hashing contract. */
package com.e1c.g5.runtime.core.designtime.espi;

import com.e1c.g5rt.bytes.ByteString;

public interface SourceHashing {

	Result hash(SourceFile file);

	final class Result {

		private final ByteString hash;

		public Result(ByteString hash) {
			this.hash = hash;
		}

		public ByteString getHash() {
			return hash;
		}
	}
}
