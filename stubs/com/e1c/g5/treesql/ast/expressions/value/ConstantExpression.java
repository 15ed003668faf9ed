/* Stub (stubs/) of the host platform's TreeSQL constant: it goes to the database as a parameter. */
package com.e1c.g5.treesql.ast.expressions.value;

import com.e1c.g5.treesql.ast.SqlText;
import com.e1c.g5.treesql.ast.expressions.IExpression;

public final class ConstantExpression implements IExpression {

	private final Object value;

	public ConstantExpression(Object value) {
		this.value = value;
	}

	@Override
	public void render(SqlText out) {
		out.value(value);
	}
}
