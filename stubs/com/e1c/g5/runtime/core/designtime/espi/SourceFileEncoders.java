/* Stub (stubs/) of the host platform's encoders: DEFAULT keeps the content as it is, with its SourceHasher hash. */
package com.e1c.g5.runtime.core.designtime.espi;

public final class SourceFileEncoders {

	public static final SourceFileEncoding DEFAULT =
			file -> new SourceFileEncoding.Encoded(file.getData(), SourceHasher.INSTANCE.hash(file).getHash());

	private SourceFileEncoders() {
	}
}
