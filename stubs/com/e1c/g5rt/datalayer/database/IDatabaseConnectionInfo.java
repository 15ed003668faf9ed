/* Stub (stubs/) of the host platform's connection info: here, a JDBC URL. */
package com.e1c.g5rt.datalayer.database;

public interface IDatabaseConnectionInfo {

	String getUrl();
}
