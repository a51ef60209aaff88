/*
 * Builds a real InnoDB deadlock between two connections and checks that DeadLock retries the
 * update that lost, and that DeadLock refuses an error that is not a deadlock.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class DeadLockTest {

    @Test
    public void retriesTheQueryThatLostADeadlock() throws Exception {
        try (Connection a = JDBC1PoolTest.open(); Connection b = JDBC1PoolTest.open()) {
            Statement sa = a.createStatement(), sb = b.createStatement();
            sa.execute("CREATE OR REPLACE TABLE infra_deadlock (id INT PRIMARY KEY, v INT) ENGINE=InnoDB");
            sa.execute("INSERT INTO infra_deadlock VALUES (1, 0), (2, 0), (3, 0)");
            // Autocommit off, so each connection keeps its row locks until it commits.
            a.setAutoCommit(false);
            b.setAutoCommit(false);
            sa.executeUpdate("UPDATE infra_deadlock SET v = 1 WHERE id IN (1, 3)"); // a weighs more: b is the victim
            // Now a holds rows 1 and 3, and b holds row 2.
            sb.executeUpdate("UPDATE infra_deadlock SET v = 2 WHERE id = 2");
            // a asks for row 2 on a thread of its own, since that call waits until b lets go.
            Thread other = new Thread(() -> {
                try {
                    sa.executeUpdate("UPDATE infra_deadlock SET v = 1 WHERE id = 2");
                    a.commit();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });
            other.start();
            // Gives a's update time to start waiting on row 2 before b asks for row 1, which
            // closes the cycle.
            Thread.sleep(500);
            String sql = "UPDATE infra_deadlock SET v = 2 WHERE id = 1";
            try {
                // The server picks b's update as the victim and throws; a's thread then gets row 2
                // and commits.
                sb.executeUpdate(sql);
                fail("no deadlock");
            } catch (SQLException e) {
                // DeadLock is built from the caught error; join waits for a's commit, so row 1 is
                // free when the retry runs.
                DeadLock deadLock = new DeadLock(sql, e, sb);
                other.join();
                // 1 is the update count of the retry: row 1 changed.
                assertEquals(1, deadLock.retryUpdate(sql));
                b.commit();
            }
            try {
                // The constructor itself throws SQLException when the error is not a deadlock.
                new DeadLock(sql, new SQLException("Lock wait timeout exceeded"), sb);
                fail("only a deadlock is retried");
            } catch (SQLException expected) {
            }
            sb.execute("DROP TABLE infra_deadlock");
        }
    }
}
