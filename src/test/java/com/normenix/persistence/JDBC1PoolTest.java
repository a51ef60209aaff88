/*
 * Tests JDBC1Pool and ConnectionPool on the live server. main must return the same connection
 * after a refresh, and idle connections must be closed by the timer once past their max age. An
 * expired connection must be dropped at checkout, and a connection killed on the server must be
 * spotted and replaced. The pool helper copies the mysql settings of pool "db" under a new name,
 * so each test builds its own pool with short or long timings.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** The pools of the live MariaDB server (database.properties, pool "db"). */
public class JDBC1PoolTest {

    /** A pool like "db" under another name, with its own max age and test period (ms). */
    static JDBC1Pool pool(String name, long maxAge, long testPeriod) {
        // Copies driver, url, user and password from the db.mysql keys to name.mysql keys and sets
        // that name's max age and test period before the pool is built under that name.
        Properties p = DBProperties.getProperties();
        for (String key : new String[] {"driver", "url", "user", "password"})
            p.setProperty(name + ".mysql." + key, p.getProperty("db.mysql." + key));
        p.setProperty(name + ".mysql.max.age", String.valueOf(maxAge));
        p.setProperty(name + ".mysql.test.period", String.valueOf(testPeriod));
        return new JDBC1Pool(name);
    }

    static Connection open() throws SQLException {
        return DriverManager.getConnection(DBProperties.getProperties().getProperty("db.mysql.url"), "root", "");
    }

    static long id(Connection c) throws SQLException {
        // CONNECTION_ID returns the server-side id, which tells connections apart and lets another
        // connection kill this one.
        ResultSet rs = c.createStatement().executeQuery("SELECT CONNECTION_ID()");
        rs.next();
        return rs.getLong(1);
    }

    @Test
    public void mainGetsTheCheckedInConnectionBack() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            JDBC1Pool.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The lines read "Connection: X" and "Connection after refresh: X"; both prefixes are cut
        // off and the two X values must match.
        String[] lines = buffer.toString().trim().split("\\R");
        assertEquals(lines[0].substring("Connection: ".length()),
                lines[1].substring("Connection after refresh: ".length()));
    }

    @Test
    public void anIdleConnectionIsReaped() throws Exception {
        // Max age and test period are both 100 ms, so the timer can close the idle connection
        // within a few periods.
        JDBC1Pool pool = pool("idle", 100, 100);
        Connection c = pool.checkout();
        pool.checkin(c);
        assertEquals(1, pool.getPooledConnectionsAvailable());
        // Waits at most 30 × 100 ms = 3 s and stops as soon as no connection is available.
        for (int i = 0; i < 30 && pool.getPooledConnectionsAvailable() > 0; i++)
            Thread.sleep(100);
        assertEquals(0, pool.getPooledConnectionsAvailable());
        assertTrue(c.isClosed());
    }

    @Test
    public void aLeakedConnectionIsSwept() throws Exception {
        JDBC1Pool pool = pool("leak", 60000, 60000);
        Connection c = pool.checkout();
        pool.checkin(c);
        Field f = JDBC1Pool.class.getDeclaredField("availableConnections");
        f.setAccessible(true);
        // availableConnections is private, so reflection reaches the pooled wrapper of the
        // connection just checked in.
        PooledConnection pc = (PooledConnection) ((List) f.get(pool)).get(0);
        // Moving the last access back one hour puts it far past the 60000 ms max age without
        // waiting for the timer.
        PooledConnection.setLastAccessOf(pc, System.currentTimeMillis() - 3600000L);
        Connection fresh = pool.checkout();
        assertNotSame(c, fresh); // the expired one is dropped, the timer restarted
        assertEquals(0, pool.getPooledConnectionsAvailable());
        assertEquals(1, pool.getPooledConnectionsUnavailable());
        assertTrue(c.isClosed()); // and closed
        pool.checkin(fresh);
    }

    @Test
    public void aDeadConnectionIsReplaced() throws Exception {
        // The shared "db" pool is cleared so the next checkout opens a new server connection with
        // a known id.
        ConnectionPool pool = ConnectionPool.getPool("db");
        pool.clearPool();
        Connection c = pool.checkout();
        long id = id(c);
        c.commit();
        // push returns the connection to the pool; the next checkout hands back the same object
        // (assertSame).
        pool.push(c);
        try (Connection killer = open()) {
            // Killing the connection from a second connection leaves the pooled one unusable when
            // it is next used.
            killer.createStatement().execute("KILL CONNECTION " + id);
        }
        Connection dead = pool.checkout();
        assertSame(c, dead);
        try {
            id(dead);
            fail("the connection was killed");
        } catch (SQLException e) {
            try {
                // check must treat this SQLException as a lost connection by throwing DBException;
                // returning normally fails the test.
                ConnectionError.check(dead, e);
                fail("not taken for a lost connection: " + e.getMessage());
            } catch (DBException expected) {
            }
        }
        // Checking in the dead connection makes the pool drop it, so the next checkout gets a new
        // object with a different server id.
        pool.checkin(dead);
        Connection fresh = pool.checkout();
        assertNotSame(dead, fresh);
        assertTrue(id(fresh) != id);
        fresh.commit();
        pool.checkin(fresh);
    }
}
