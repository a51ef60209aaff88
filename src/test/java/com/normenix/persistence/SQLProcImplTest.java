/*
 * Tests the SQLProc made by SQLStringParser.make. Parameters are set by 1-based position and are
 * either written into getSqlString as SQL literals or bound through getPreparedStatement. An unset
 * parameter, or a position past the last ?, must fail. Queries run on the live server through
 * JDBC1PoolTest.open.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class SQLProcImplTest {

    @Test
    public void fillsTheParametersWithQuotedEscapedValues() throws Exception {
        SQLProc proc = SQLStringParser.make("SELECT ?, ?, ?");
        proc.setString(1, "it's a \\ test");
        proc.setInt(2, 7);
        proc.setNull(3);
        String sql = proc.getSqlString();
        // A single quote is doubled, a backslash is doubled and the whole string is quoted; the
        // int stays bare and null becomes NULL. So it's → 'it''s' and \ → \\.
        assertEquals("SELECT 'it''s a \\\\ test', 7, NULL", sql);
        try (Connection c = JDBC1PoolTest.open()) {
            ResultSet rs = c.createStatement().executeQuery(sql);
            rs.next();
            // The server must read the written literal back as the original string, which shows
            // the escaping matches how the server treats backslashes.
            assertEquals("it's a \\ test", rs.getString(1));
            assertNull(rs.getString(3));
            // The same values, bound as parameters instead of written into the text, must give the
            // same results.
            rs = proc.getPreparedStatement(c).executeQuery(); // the same values bound
            rs.next();
            assertEquals("it's a \\ test", rs.getString(1));
            assertNull(rs.getString(3));
        }
    }

    @Test
    public void refusesAMissingParameter() throws Exception {
        SQLProc proc = SQLStringParser.make("SELECT ? + ?");
        proc.setInt(1, 1);
        try {
            // Only position 1 is set, so getSqlString throws DBException for the unset second ?.
            proc.getSqlString();
            fail("the second parameter is missing");
        } catch (DBException expected) {
        }
        try {
            // There are two ? marks, so setting position 3 throws ArrayIndexOutOfBoundsException
            // at once.
            proc.setInt(3, 1);
            fail("there are two parameters");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
