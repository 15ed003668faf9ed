/* Stub (stubs/) of the host platform's named parameter values of a statement. */
package com.e1c.g5.treesql.parameters;

import com.e1c.annotations.Nullable;

public interface IHostParameterContainer {

	/**
	 * @throws IllegalArgumentException when no parameter has that name
	 */
	@Nullable
	Object getValue(String name);
}
