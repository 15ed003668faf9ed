/* Stub-own (stubs/): the SQL text of a TreeSQL statement, with '?' marks and what fills them. */
package com.e1c.g5.treesql.ast;

import com.e1c.annotations.Nullable;
import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.ArrayList;
import java.util.List;

public final class SqlText {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> values = new ArrayList<>();

	public SqlText add(String text) {
		sql.append(text);
		return this;
	}

	/**
	 * A '?' mark, filled by the value, or by the host parameter of that name when it is a HostParameter.
	 */
	public SqlText value(@Nullable Object value) {
		sql.append('?');
		values.add(value);
		return this;
	}

	public SqlText list(String separator, List<? extends IExpression> items) {
		for (int i = 0; i < items.size(); i++) {
			add(i > 0 ? separator : ""); //$NON-NLS-1$
			items.get(i).render(this);
		}
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public List<Object> getValues() {
		return values;
	}

	/**
	 * A mark filled from the parameters that the statement runs with.
	 */
	public record HostParameter(String name) {
	}
}
