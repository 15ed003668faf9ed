/* Stub (stubs/) of the host platform's argument checks. */
package com.e1c.g5rt.utils.common;

public final class G5Preconditions {

	private G5Preconditions() {
	}

	/**
	 * @throws IllegalArgumentException when the argument is null
	 */
	public static void checkArgumentNotNull(Object argument) {
		if (argument == null) {
			throw new IllegalArgumentException("Argument is null"); //$NON-NLS-1$
		}
	}
}
