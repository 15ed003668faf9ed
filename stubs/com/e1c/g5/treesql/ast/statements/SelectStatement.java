/* Stub (stubs/) of the host platform's TreeSQL select statement. */
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.List;

public final class SelectStatement extends Statement {

	public SelectStatement(IExpression... clauses) {
		super(clauses);
	}

	public SelectStatement orderBy(IExpression... items) {
		append(out -> out.add(" ORDER BY ").list(", ", List.of(items))); //$NON-NLS-1$ //$NON-NLS-2$
		return this;
	}
}
