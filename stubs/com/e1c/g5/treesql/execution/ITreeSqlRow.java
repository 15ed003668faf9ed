/* Stub (stubs/) of the host platform's result row, read by column label. */
package com.e1c.g5.treesql.execution;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;

import java.math.BigDecimal;

public interface ITreeSqlRow {

	@Nullable
	String getString(String label);

	BigDecimal getNumber(String label);

	@Nullable
	BigDecimal getNumberOrNull(String label);

	@Nullable
	ByteString getBytesOrNull(String label);
}
