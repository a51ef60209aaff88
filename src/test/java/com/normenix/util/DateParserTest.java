/*
 * Checks that DateParser.toSqlDate fills missing minutes and seconds with zeros. It also checks
 * that parse rejects malformed input with DateFormatException.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DateParserTest {

    @Test
    public void parsesEachPatternToSqlDate() throws Exception {
        assertEquals("2024-01-15 10:30:45", DateParser.toSqlDate("2024-01-15 10:30:45"));
        assertEquals("2024-01-15 10:30:00", DateParser.toSqlDate("2024-01-15 10:30"));
        assertEquals("2024-01-15 10:00:00", DateParser.toSqlDate("2024-01-15 10"));
        // Surrounding blanks are trimmed, and a date alone becomes midnight.
        assertEquals("2024-01-15 00:00:00", DateParser.toSqlDate(" 2024-01-15 "));
    }

    @Test
    public void malformedDatesRaiseDateFormatException() {
        // A one-digit month with no day, a two-digit year and slashes each must fail.
        String[] bad = { "2024-1", "24-01-15 10:30", "2024/01/15" };
        for (int i = 0; i < bad.length; i++) {
            try {
                DateParser.parse(bad[i]);
                fail(bad[i]);
            } catch (DateFormatException e) {
                // expected
            }
        }
    }
}
