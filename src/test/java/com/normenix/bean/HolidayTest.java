/*
 * Checks Holiday's counting of days. getTimeDiff with flag 0, WEEKENDS, or WEEKENDS | HOLIDAYS
 * counts all days, leaves out weekends, or leaves out both weekends and holidays. getBizDate(-5,
 * 0) must give a weekday at least about five days back.
 */
package com.normenix.bean;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class HolidayTest {

    private static long at(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is local midnight. The month is turned
        // from 1-based to Calendar's 0-based.
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    @Test
    public void timeDiffLeavesOutWeekendsAndHolidays() {
        Holiday holiday = new Holiday();
        holiday.addHoliday(2026, 12, 8);
        long day = 24L * 60 * 60 * 1000;
        // Friday 4 Dec to Wednesday 9 Dec: Sat, Sun and the holiday on Tuesday are left out
        long from = at(2026, 12, 4), to = at(2026, 12, 9);
        // From Friday 4 Dec to Wednesday 9 Dec is 5 days. Leaving out Saturday 5 and Sunday 6
        // gives 3, and leaving out Tuesday 8 as well gives 2.
        assertEquals(5 * day, holiday.getTimeDiff(from, to, 0));
        assertEquals(3 * day, holiday.getTimeDiff(from, to, Holiday.WEEKENDS));
        assertEquals(2 * day, holiday.getTimeDiff(from, to, Holiday.WEEKENDS | Holiday.HOLIDAYS));
    }

    @Test
    public void bizDateSkipsNonBusinessDays() {
        Holiday holiday = new Holiday();
        Calendar c = Calendar.getInstance();
        Date back = holiday.getBizDate(-5, 0);
        c.setTime(back);
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        assertEquals(false, weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY);
        // The lower bound is five days less one hour, leaving an hour of slack in the elapsed
        // time.
        assertEquals(true, System.currentTimeMillis() - back.getTime() >= 5L * 24 * 60 * 60 * 1000 - 3600 * 1000);
    }
}
