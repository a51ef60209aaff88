/*
 * Tests SQLExpr's IN clause: main prints one short clause, and a list of 300 values is split into
 * IN clauses joined by OR.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SQLExprTest {

    @Test
    public void mainPrintsTheInExpression() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            SQLExpr.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("(id IN (1,2,3,4,5,6,7,8,9,10))", buffer.toString().trim());
    }

    @Test
    public void splitsALongListIntoClausesJoinedByOr() {
        int[] values = new int[300];
        for (int i = 0; i < values.length; i++)
            values[i] = i;
        String in = new SQLExpr("id").IN(values);
        assertTrue(in.startsWith("(id IN (0,1,"));
        // The first clause ends at 253, so it holds 254 values, 0 to 253; the next starts on a new
        // line with OR and goes on at 254.
        assertTrue(in.contains(",253)" + System.lineSeparator() + " OR id IN (254,"));
        // All clauses sit inside one outer pair of parentheses.
        assertTrue(in.endsWith(",299))"));
    }
}
