/* Stub (stubs/) of the host platform's TreeSQL table alias. */
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.expressions.IExpression;

public final class RowsSourcePlaceHolder {

	final String alias;

	private RowsSourcePlaceHolder(String alias) {
		this.alias = alias;
	}

	public static RowsSourcePlaceHolder t1() {
		return new RowsSourcePlaceHolder("t1"); //$NON-NLS-1$
	}

	public IExpression field(ShortName name) {
		return out -> out.add(alias + '.' + name.getNamePlain());
	}
}
