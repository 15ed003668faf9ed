/* Stub (stubs/) of the host platform's source file descriptor: a file known by its hash. */
package com.e1c.g5.runtime.core.designtime.espi;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;

public interface SourceFileDescriptor extends SourceFile {

	@Nullable
	ByteString getHash();
}
