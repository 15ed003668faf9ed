/* Stub (stubs/) of the host platform's source encoding contract. */
package com.e1c.g5.runtime.core.designtime.espi;

import com.e1c.g5rt.bytes.ByteString;

public interface SourceFileEncoding {

	Encoded encode(SourceFile file);

	/**
	 * The bytes to store and the hash of the file.
	 */
	final class Encoded {

		private final ByteString data;
		private final ByteString hash;

		public Encoded(ByteString data, ByteString hash) {
			this.data = data;
			this.hash = hash;
		}

		public ByteString getData() {
			return data;
		}

		public ByteString getHash() {
			return hash;
		}
	}
}
