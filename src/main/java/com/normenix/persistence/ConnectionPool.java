/*
 * Keeps one ConnectionPool per pool name and forwards every connection operation to a JDBC2Pool or
 * a JDBC1Pool. The choice comes from DBProperties.isContainerPooling when the pool is created.
 * getPool is synchronized and creates pools lazily, so each name maps to a single instance.
 */
package com.normenix.persistence;

import java.sql.Connection;
import java.util.HashMap;

public class ConnectionPool {

    /**
     * Registry of pools by name. Entries are never removed; shutdown only calls the inner pool's
     * shutdown.
     */
    private static HashMap pools = new HashMap();

    private JDBCPool jdbcPool = null;

    private String poolName = null;
    
    private boolean containerPooling = false;

	public final static synchronized ConnectionPool getPool(String poolName) {
	    ConnectionPool pool = (ConnectionPool) pools.get(poolName);
	    if (pool == null) {
	        pool = new ConnectionPool(poolName);
	        pools.put(poolName, pool);
	    }
	    return pool;
	}
	
	/**
	 * Not synchronized, and it never creates a pool, so an unknown name does nothing. A shut-down
	 * pool stays registered, and a later getPool returns that same instance.
	 */
	public static void shutdown(String poolName) {
	    ConnectionPool pool = (ConnectionPool) pools.get(poolName);
	    if (pool != null) {
	        pool.jdbcPool.shutdown();
	    }
	}

	private ConnectionPool(String poolName) {
		this.poolName = poolName;
		containerPooling = DBProperties.isContainerPooling(poolName);
		if (containerPooling) {
		    jdbcPool = new JDBC2Pool(poolName);
		}
		else {
			jdbcPool = new JDBC1Pool(poolName);
		}
	}
	
	public Connection checkout() throws DBException {
	    return jdbcPool.checkout();
	}
	
	public void checkin(Connection conn) {
		jdbcPool.checkin(conn);
	}
	
	public void push(Connection conn) {
		jdbcPool.push(conn);
	}

	public void setStaled(Connection conn) {
		jdbcPool.setStaled(conn);
	}
	
	public void clearPool() {
		jdbcPool.clearPool();
	}
	
	public String getPoolName() {
		return poolName;
	}
	
	public String getDatabaseName() {
		return jdbcPool.getDatabaseName();
	}
	
	public boolean isContainerPooling() { 
		return containerPooling;
	}
    
    public int getPooledConnectionsAvailable() {
        return jdbcPool.getPooledConnectionsAvailable();
    }

    public int getPooledConnectionsUnavailable() {
        return jdbcPool.getPooledConnectionsUnavailable();
    }
    
    public int getPooledConnectionsStaled() {
    	return jdbcPool.getPooledConnectionsStaled();
    }
    
    public void refresh() {
    	jdbcPool.refresh();
    }
}
