/* Stub (stubs/) of the host platform's TreeSQL statement builders; each clause is its SQL text. */
package com.e1c.g5.treesql.dsl;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.ast.statements.Statement;
import com.e1c.g5.treesql.ast.statements.UpdateStatement;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class QueryConstruct {

	private QueryConstruct() {
	}

	public static SelectStatement selectQuery(IExpression select, IExpression from) {
		return new SelectStatement(select, from);
	}

	public static SelectStatement selectQuery(IExpression select, IExpression from, IExpression where) {
		return new SelectStatement(select, from, where);
	}

	public static IExpression field(ShortName name) {
		return out -> out.add(name.getNamePlain());
	}

	public static IExpression from(String view) {
		return out -> out.add(" FROM " + view); //$NON-NLS-1$
	}

	public static IExpression from(IExpression view) {
		return out -> view.render(out.add(" FROM ")); //$NON-NLS-1$
	}

	public static IExpression where(IExpression condition) {
		return out -> condition.render(out.add(" WHERE ")); //$NON-NLS-1$
	}

	public static Statement delete(String view, @Nullable IExpression where) {
		return new Statement(out -> out.add("DELETE FROM " + view), where); //$NON-NLS-1$
	}

	public static InsertValuesStatement insert(IExpression into, IExpression columns, IExpression values) {
		return new InsertValuesStatement(into, columns, values);
	}

	public static IExpression into(String view) {
		return out -> out.add("INSERT INTO " + view); //$NON-NLS-1$
	}

	public static IExpression columns(ShortName... names) {
		List<IExpression> fields = Arrays.stream(names).map(QueryConstruct::field).collect(Collectors.toList());
		return out -> out.add(" (").list(", ", fields).add(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public static IExpression values(Object... values) {
		return valueList(Arrays.stream(values).map(Expressions::constant));
	}

	/**
	 * Values filled from the parameters that the statement runs with, by these names.
	 */
	public static IExpression parameters(String... names) {
		return valueList(Arrays.stream(names).map(Expressions::namedParameter));
	}

	private static IExpression valueList(Stream<? extends IExpression> values) {
		List<IExpression> items = values.collect(Collectors.toList());
		return out -> out.add(" VALUES (").list(", ", items).add(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public static UpdateStatement update(IExpression target, IExpression set, IExpression where) {
		return new UpdateStatement(target, set, where);
	}

	public static IExpression target(String view) {
		return out -> out.add("UPDATE " + view); //$NON-NLS-1$
	}

	public static IExpression set(IExpression... fieldValues) {
		return out -> out.add(" SET ").list(", ", List.of(fieldValues)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static IExpression fieldValue(ShortName name, IExpression value) {
		return out -> value.render(out.add(name.getNamePlain() + " = ")); //$NON-NLS-1$
	}
}
