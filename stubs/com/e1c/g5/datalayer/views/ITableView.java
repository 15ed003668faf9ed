/* Stub (stubs/) of the host platform's table definition. */
package com.e1c.g5.datalayer.views;

public interface ITableView {

	String getName();
}
