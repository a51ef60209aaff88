/*
 * Checks the counters kept as rows of table seq, read and stepped through Sequence, and the
 * project tables that TableManager creates and drops together with their counters. The class setup
 * makes the person and seq tables and the row seqtest_issue once, and the first two tests share
 * that row. Each test therefore calls reset before it reads the counter, so the results do not
 * depend on which test ran first.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normenix.bean.Issue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The counters of table seq, and the project tables with their counters (database.properties). */
public class SequenceTest {

    @BeforeClass
    public static void table() {
        // both only log an error when the table or the row is there already
        TableManager.executeByQueryName("create_person", null, null); // a project's queries refer to it
        // The seq table must exist before its row can be inserted, so these two calls keep this
        // order.
        TableManager.executeByQueryName("create_seq", null, null);
        TableManager.executeByQueryName("sequence_insert", null, "seqtest_issue");
    }

    @Test
    public void countersStepAndReset() throws Exception {
        // The three lookups below name the same row. reset with "seqtest" and "issue", getLast
        // with "seqtest_" and Issue.class, and getLast with "seqtest_issue" all reach it: after
        // reset to 10 the plain name reads 11.
        assertTrue(Sequence.reset("seqtest", "issue", 0));
        // Each getLast advances the counter and answers the new value. From 0 the default step
        // gives 1, and a step of 5 then gives 1 + 5 = 6.
        assertEquals(1, Sequence.getLast("seqtest_", Issue.class));
        assertEquals(6, Sequence.getLast("seqtest_", Issue.class, 5));
        assertTrue(Sequence.reset("seqtest", "issue", 10));
        assertEquals(11, Sequence.getLast("seqtest_issue"));
    }

    @Test
    public void anUnknownCounterFails() {
        // An unknown row is handled in two ways: reset answers false, while getLast throws
        // DBException.
        assertFalse(Sequence.reset("seqtest", "nosuch", 3));
        try {
            Sequence.getLast("seqtest_nosuch");
            fail();
        } catch (DBException expected) {
        }
    }

    @Test
    public void projectTablesAndCountersComeAndGo() throws Exception {
        TableManager mgr = new TableManager();
        // Dropping first lets a rerun start from nothing; createTables answers null when it
        // succeeds.
        mgr.dropTables("seqprj");
        assertEquals(null, mgr.createTables("seqprj"));
        Connection con = DatabaseEntity.checkout();
        try {
            TableManager.createSequence(con, "seqprj");
            // The counters are committed before the connection goes back to the pool, so that
            // Sequence can read them on its own connection.
            DatabaseEntity.commit(con);
        } finally {
            DatabaseEntity.checkin(con);
        }
        assertEquals(1, Sequence.getLast("seqprj_trail"));
        assertEquals(3, mgr.getTableColumns("seqprj_remind").length);

        mgr.dropTables("seqprj");
        // After the drop, getTableColumns answers null and reset finds no row, so the project's
        // counters went with its tables.
        assertEquals(null, mgr.getTableColumns("seqprj_issue"));
        assertFalse(Sequence.reset("seqprj", "issue", 1));
    }
}
