/* Stub (stubs/) of the host platform's TreeSQL insert statement. */
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.expressions.IExpression;

public final class InsertValuesStatement extends Statement {

	public InsertValuesStatement(IExpression... clauses) {
		super(clauses);
	}
}
