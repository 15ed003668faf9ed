/* Stub (stubs/) of the host platform's unchecked wrapper of an IOException. */
package com.e1c.g5rt.utils.common.io;

import java.io.IOException;

public class UncheckedIOException extends RuntimeException {

	public UncheckedIOException(IOException cause) {
		super(cause);
	}
}
