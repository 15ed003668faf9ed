/* Stub (stubs/) of the host platform's column name factory. */
package com.e1c.g5.datalayer.types.misc;

import com.e1c.g5.datalayer.misc.ShortName;

public final class ShortNameUtil {

	private ShortNameUtil() {
	}

	/**
	 * A system name in English; the stub keeps it as it is.
	 */
	public static ShortName sysEnName(String name) {
		return new ShortName(name);
	}
}
