/*
 * Checks three parts of DateFormater. formatEdit shortens a timestamp for editing, formatTimeDiff
 * writes a span of milliseconds as days, hours and minutes, and format shows a midnight time as a
 * date alone.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import org.junit.Test;

public class DateFormaterTest {

    @Test
    public void formatsForEditAndTimeDifferences() {
        assertEquals("2024-01-15 10:30:45", DateFormater.formatEdit("2024-01-15 10:30:45"));
        // zero minutes and seconds are cut off, leaving a date the parser reads back
        assertEquals("2024-01-15 10", DateFormater.formatEdit("2024-01-15 10:00:00"));
        // Text that is not a date comes back as it was given.
        assertEquals("not a date", DateFormater.formatEdit("not a date"));
        long min = 60L * 1000;
        // 26 hours and 3 minutes make 1563 minutes, written as 1d 2h 3m.
        assertEquals("1d 2h 3m", DateFormater.formatTimeDiff(((24 + 2) * 60 + 3) * min));
        // A zero span gives the empty string, not 0m.
        assertEquals("", DateFormater.formatTimeDiff(0));
    }

    @Test
    public void displaysMidnightAsDateOnly() {
        Timestamp midnight = Timestamp.valueOf("2024-01-15 00:00:00");
        assertEquals(DateFormater.getDefault().format(Timestamp.valueOf("2024-01-15 10:30:00")),
                DateFormater.format("2024-01-15 10:30:00"));
        // At midnight the result equals the JVM locale's MEDIUM date format with no time part.
        assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(midnight),
                DateFormater.format("2024-01-15 00:00:00"));
    }
}
