/* Stub-own (stubs/): a TreeSQL statement, the SQL clauses that make it up in order. */
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.SqlText;
import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Statement {

	private final List<IExpression> clauses;

	/**
	 * A null clause is left out.
	 */
	public Statement(IExpression... clauses) {
		this.clauses = new ArrayList<>(Arrays.asList(clauses));
	}

	protected void append(IExpression clause) {
		clauses.add(clause);
	}

	public SqlText render() {
		SqlText out = new SqlText();
		for (IExpression clause : clauses) {
			if (clause != null) {
				clause.render(out);
			}
		}
		return out;
	}
}
