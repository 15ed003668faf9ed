/* Stub (stubs/) of the host platform's TreeSQL select list. */
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.List;

public final class SelectList {

	private SelectList() {
	}

	public static IExpression select(IExpression... items) {
		return out -> out.add("SELECT ").list(", ", List.of(items)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
