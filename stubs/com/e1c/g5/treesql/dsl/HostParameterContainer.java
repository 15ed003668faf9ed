/* Stub (stubs/) of the host platform's named parameter values; a value may be null. */
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.parameters.IHostParameterContainer;

import java.util.HashMap;
import java.util.Map;

public final class HostParameterContainer implements IHostParameterContainer {

	private final Map<String, Object> values = new HashMap<>();

	private HostParameterContainer() {
	}

	/**
	 * Names and values in turn: name1, value1, name2, value2...
	 */
	public static IHostParameterContainer of(Object... namesAndValues) {
		HostParameterContainer container = new HostParameterContainer();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			container.values.put((String)namesAndValues[i], namesAndValues[i + 1]);
		}
		return container;
	}

	@Override
	public Object getValue(String name) {
		if (!values.containsKey(name)) {
			throw new IllegalArgumentException("No host parameter " + name); //$NON-NLS-1$
		}
		return values.get(name);
	}
}
