/* Stub (stubs/) of the host platform's TreeSQL expression factory. */
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.SqlText;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;

public final class Expressions {

	private Expressions() {
	}

	public static ConstantExpression constant(Object value) {
		return new ConstantExpression(value);
	}

	/**
	 * Filled from the parameters that the statement runs with.
	 */
	public static IExpression namedParameter(String name) {
		return out -> out.value(new SqlText.HostParameter(name));
	}
}
