/* Stub (stubs/) of the host platform's builders of system tables. */
package com.e1c.g5.datalayer.views.construction;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.ITableView;

import java.math.BigDecimal;
import java.util.List;

public final class SystemViews {

	private SystemViews() {
	}

	public static ITableView systemView(String name, List<Views.Field> keyFields, List<Views.Field> fields) {
		return new Views.Table(name, keyFields, fields);
	}

	/**
	 * A column that takes no null unless an option says so.
	 */
	public static Views.Field systemField(ShortName name, String type, Views.Option... options) {
		boolean nullable = false;
		BigDecimal defaultValue = null;
		for (Views.Option option : options) {
			nullable |= option.nullable();
			defaultValue = option.defaultValue() != null ? option.defaultValue() : defaultValue;
		}
		return new Views.Field(name, type, nullable, defaultValue);
	}

	public static String integerId() {
		return "INTEGER"; //$NON-NLS-1$
	}
}
