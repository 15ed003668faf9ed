/* Stub (stubs/) of the host platform's TreeSQL update statement. */
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.expressions.IExpression;

public final class UpdateStatement extends Statement {

	public UpdateStatement(IExpression... clauses) {
		super(clauses);
	}
}
