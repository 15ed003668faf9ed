/* Stub (stubs/) of the host platform's TreeSQL expression: here, a piece of SQL text. */
package com.e1c.g5.treesql.ast.expressions;

import com.e1c.g5.treesql.ast.SqlText;

import java.util.List;

@FunctionalInterface
public interface IExpression {

	void render(SqlText out);

	default IExpression as(String alias) {
		return out -> {
			render(out);
			out.add(" AS " + alias); //$NON-NLS-1$
		};
	}

	default IExpression eq(IExpression other) {
		return out -> {
			render(out);
			other.render(out.add(" = ")); //$NON-NLS-1$
		};
	}

	default IExpression in(List<? extends IExpression> items) {
		return out -> {
			render(out);
			out.add(" IN (").list(", ", items).add(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		};
	}

	default IExpression like(String pattern) {
		return out -> {
			render(out);
			out.add(" LIKE ").value(pattern); //$NON-NLS-1$
		};
	}

	default IExpression and(IExpression other) {
		return out -> {
			render(out.add("(")); //$NON-NLS-1$
			other.render(out.add(") AND (")); //$NON-NLS-1$
			out.add(")"); //$NON-NLS-1$
		};
	}

	default IExpression asc() {
		return out -> {
			render(out);
			out.add(" ASC"); //$NON-NLS-1$
		};
	}
}
