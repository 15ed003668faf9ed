/* Stub-own (stubs/): the connection info that a host hands in, a JDBC URL. */
package com.e1c.g5rt.datalayer.database;

public final class JdbcConnectionInfo implements IDatabaseConnectionInfo {

	private final String url;

	public JdbcConnectionInfo(String url) {
		this.url = url;
	}

	@Override
	public String getUrl() {
		return url;
	}
}
