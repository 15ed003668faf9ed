/* Stub (stubs/) of the host platform's immutable byte sequence, equal by content. */
package com.e1c.g5rt.bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class ByteString {

	private final byte[] bytes;

	private ByteString(byte[] bytes) {
		this.bytes = bytes;
	}

	public int size() {
		return bytes.length;
	}

	/**
	 * The backing array itself, not a copy: callers must not change it.
	 */
	public byte[] asUnsafeByteArray() {
		return bytes;
	}

	public InputStream newInput() {
		return new ByteArrayInputStream(bytes);
	}

	public static Output newOutput(int initialCapacity) {
		return new Output(initialCapacity);
	}

	public static ByteString readFrom(InputStream input) throws IOException {
		return new ByteString(input.readAllBytes());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ByteString && Arrays.equals(bytes, ((ByteString)obj).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	/**
	 * A growing buffer whose written bytes become a ByteString.
	 */
	public static final class Output extends ByteArrayOutputStream {

		private Output(int initialCapacity) {
			super(initialCapacity);
		}

		public ByteString toByteString() {
			return new ByteString(toByteArray());
		}
	}
}
