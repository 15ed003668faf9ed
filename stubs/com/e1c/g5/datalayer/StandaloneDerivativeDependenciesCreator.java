/* Stub (stubs/) of the host platform's factory of the schema handed to a TreeSQL connection. */
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.views.ITableView;

import java.util.List;

public final class StandaloneDerivativeDependenciesCreator {

	private StandaloneDerivativeDependenciesCreator() {
	}

	public static TreeSqlConnectionDerivativeDependencies createDerivativeDependencies(List<ITableView> views) {
		return new TreeSqlConnectionDerivativeDependencies();
	}

	public static TreeSqlConnectionDerivativeDependencies createDerivativeDependencies(ITableView... views) {
		return new TreeSqlConnectionDerivativeDependencies();
	}
}
