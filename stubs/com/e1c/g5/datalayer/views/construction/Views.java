/* Stub (stubs/) of the host platform's table definition builders; column types are H2's. */
package com.e1c.g5.datalayer.views.construction;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.ITableView;

import java.math.BigDecimal;
import java.util.List;

public final class Views {

	private Views() {
	}

	public static ShortName name(ShortName name) {
		return name;
	}

	/**
	 * A string column; length 0 is unlimited.
	 */
	public static String string(int length) {
		return length == 0 ? "VARCHAR" : "VARCHAR(" + length + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The flag means nothing to H2's columns and is not kept.
	 */
	public static String string(int length, boolean flag) {
		return string(length);
	}

	/**
	 * A binary column; length 0 is unlimited.
	 */
	public static String bytes(int length) {
		return length == 0 ? "VARBINARY" : "VARBINARY(" + length + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public static String number(int precision) {
		return "NUMERIC(" + precision + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static Option nullable() {
		return new Option(true, null);
	}

	public static Option defaultValue(BigDecimal value) {
		return new Option(false, value);
	}

	public static List<Field> keyFields(Field... fields) {
		return List.of(fields);
	}

	public static List<Field> fields(Field... fields) {
		return List.of(fields);
	}

	/**
	 * What a field allows beside its type.
	 */
	public record Option(boolean nullable, BigDecimal defaultValue) {
	}

	/**
	 * A column: its name, H2 type, whether it takes null and its default.
	 */
	public record Field(ShortName name, String type, boolean nullable, BigDecimal defaultValue) {

		/**
		 * The column's definition; with intNumbers a numeric column is a database integer.
		 */
		public String ddl(boolean intNumbers) {
			String columnType = intNumbers && type.startsWith("NUMERIC") ? "INTEGER" : type; //$NON-NLS-1$ //$NON-NLS-2$
			return name.getNamePlain() + ' ' + columnType
					+ (defaultValue != null ? " DEFAULT " + defaultValue.toPlainString() : "") //$NON-NLS-1$ //$NON-NLS-2$
					+ (nullable ? "" : " NOT NULL"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * A table: its name, the key columns and the other columns.
	 */
	public record Table(String name, List<Field> keyFields, List<Field> fields) implements ITableView {

		@Override
		public String getName() {
			return name;
		}
	}
}
