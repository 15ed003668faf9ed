/* Stub (stubs/) of the host platform's TreeSQL table reference. */
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.IExpression;

public final class ViewWithoutAlias {

	private final String name;

	private ViewWithoutAlias(String name) {
		this.name = name;
	}

	public static ViewWithoutAlias view(String name) {
		return new ViewWithoutAlias(name);
	}

	public IExpression as(RowsSourcePlaceHolder alias) {
		return out -> out.add(name + ' ' + alias.alias);
	}
}
