package com.normenix.persistence;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Wraps a single JDBC {@link Connection} together with the time it was last
 * accessed, which the {@link JDBC1Pool} uses to judge the connection's age.
 */

class PooledConnection {
    private final JDBC1Pool pool;

    private Connection connection;
    private long lastAccess;

    private PooledConnection(JDBC1Pool pool, Connection connection) {
        this.pool = pool;
        this.connection = connection;
        this.lastAccess = System.currentTimeMillis();
    }

    /**
     * Records the most recent access time for this connection.
     *
     * @param l epoch-millisecond timestamp representing the new last-access time
     */
    private void setLastAccess(long l) {
        lastAccess = l;
    }

    private boolean isConnectionClosed() {
        boolean res = true;
        if (connection != null) {
            try {
                res = connection.isClosed();
            } catch (SQLException ignored) {
            }
        } else {
            return true;
        }
        return res;
    }

    /**
     * Returns true if more time than the pool's maximum age has passed since
     * the last access.
     */
    private boolean isIdleTimedOut() {
        return System.currentTimeMillis() - lastAccess > JDBC1Pool.getMaxAge(pool);
    }

    /**
     * Returns true if more time than the pool's maximum age plus twice its
     * test period has passed since the last access.
     */
    private boolean isLifetimeExpired() {
        return System.currentTimeMillis() - lastAccess
                > JDBC1Pool.getMaxAge(pool) + JDBC1Pool.getTestPeriod(pool) + JDBC1Pool.getTestPeriod(pool);
    }

    /**
     * Returns true if less time than the pool's test period has passed since
     * the last access.
     */
    private boolean isWithinTestPeriod() {
        return System.currentTimeMillis() - lastAccess < JDBC1Pool.getTestPeriod(pool);
    }

    static boolean checkLifetime(PooledConnection pc) {
        return pc.isLifetimeExpired();
    }

    static boolean checkConnectionClosed(PooledConnection pc) {
        return pc.isConnectionClosed();
    }

    static Connection connectionOf(PooledConnection pc) {
        return pc.connection;
    }

    // The last argument is not used.
    PooledConnection(JDBC1Pool pool, Connection connection, PoolIdleReaperTask unused) {
        this(pool, connection);
    }

    static long lastAccessOf(PooledConnection pc) {
        return pc.lastAccess;
    }

    static void setLastAccessOf(PooledConnection pc, long l) {
        pc.setLastAccess(l);
    }

    static boolean checkIdle(PooledConnection pc) {
        return pc.isIdleTimedOut();
    }

    static boolean withinTestPeriod(PooledConnection pc) {
        return pc.isWithinTestPeriod();
    }
}
