/*
 * Defines how callers get a JDBC connection with checkout and hand it back with checkin or push,
 * plus methods that report pool counts and reset or shut the pool down.
 */
package com.normenix.persistence;

import java.sql.Connection;

public interface JDBCPool
{

	public Connection checkout() throws DBException;
	
	public void checkin(Connection con);

	public void push(Connection con);

	public void setStaled(Connection con);

	public void clearPool();

	public void shutdown();

	public String getPoolName();

	public String getDatabaseName();

	public int getPooledConnectionsAvailable();

	public int getPooledConnectionsUnavailable();

	public int getPooledConnectionsStaled();

	public void refresh();
}
