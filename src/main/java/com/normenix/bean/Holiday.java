/*
 * Tells business days from Saturdays, Sundays and holidays, and measures time spans without them.
 * getInstance creates the single instance and has HolidayEntity.load fill it once; a load error is
 * only logged, and the instance is kept with no second try. getTimeDiff walks the span one local
 * day at a time from midnight and takes away the part of each left-out day that lies inside the
 * span. getBizDate steps away from today's midnight one day at a time and counts only business
 * days.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.HolidayEntity;
import com.normenix.util.log.Log;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;

/**
 * The holidays, which with Saturdays and Sundays are not business days.
 */
public class Holiday {
    /** getTimeDiff leaves out the weekends. */
    public static final int WEEKENDS = 1;
    /** getTimeDiff leaves out the holidays. */
    public static final int HOLIDAYS = 2;

    private static Holiday instance = null;

    /**
     * A TreeSet of Day, so lookups and duplicates are decided by Day.compareTo.
     */
    private final TreeSet days = new TreeSet();

    public static synchronized Holiday getInstance() {
        if (instance == null) {
            instance = new Holiday();
            try {
                HolidayEntity.load(instance);
            } catch (DBException e) {
                Log.error(e);
            }
        }
        return instance;
    }

    public void addHoliday(int year, int month, int day) {
        // month runs 1 to 12; adding a holiday that is already present changes nothing.
        days.add(new Day(year, month, day));
    }

    public Collection getAllHolidays() {
        // The set itself is returned, so changes made to it change the holidays.
        return days;
    }

    private boolean isHoliday(Calendar calendar) {
        // Calendar months start at 0, so January is looked up as month 1.
        return days.contains(new Day(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)));
    }

    private boolean isBizDay(Calendar calendar) {
        return !isWeekend(calendar) && !isHoliday(calendar);
    }

    /**
     * The time from one date to another, less the weekends and/or holidays
     * that the mode names (WEEKENDS, HOLIDAYS, or both: 3).
     */
    public long getTimeDiff(long from, long to, int mode) {
        long diff = to - from;
        // A span of zero or less, or mode 0, comes back unchanged.
        if (diff <= 0 || mode == 0)
            return diff;

        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from);
        truncate(day);
        while (day.getTimeInMillis() < to) {
            // Each pass covers one day, cut to the span: from Friday 18:00 to Monday 06:00 with
            // WEEKENDS, Saturday and Sunday take away 48 of the 60 hours, which leaves 12.
            long start = Math.max(from, day.getTimeInMillis());
            day.add(Calendar.DAY_OF_MONTH, 1);
            long end = Math.min(to, day.getTimeInMillis());
            // Step back so the test below looks at the day being measured; the add after it moves
            // on.
            day.add(Calendar.DAY_OF_MONTH, -1);
            // A day that is both a weekend day and a holiday is taken away only once.
            if ((mode & WEEKENDS) != 0 && isWeekend(day) || (mode & HOLIDAYS) != 0 && isHoliday(day))
                diff -= end - start;
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return diff;
    }

    /**
     * The date that lies the given number of business days from today (back
     * when negative), at the given hour of that day.
     */
    public Date getBizDate(long bizDays, int startTime) {
        Calendar day = Calendar.getInstance();
        truncate(day);
        int step = bizDays < 0 ? -1 : 1;
        // Today itself is not counted: with bizDays 2 on a Friday without holidays, Saturday and
        // Sunday are skipped and the result is Tuesday; 0 gives today.
        for (long n = Math.abs(bizDays); n > 0;) {
            day.add(Calendar.DAY_OF_MONTH, step);
            if (isBizDay(day))
                n--;
        }
        // startTime is hours after midnight, so 9 gives 09:00.
        day.add(Calendar.HOUR_OF_DAY, startTime);
        return day.getTime();
    }

    private static boolean isWeekend(Calendar calendar) {
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        return weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY;
    }

    private static void truncate(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** One holiday; month 1 to 12. */
    public static class Day implements Comparable, Serializable {
        private final int year;
        private final int month;
        private final int day;

        public Day(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDay() {
            return day;
        }

        public int compareTo(Object o) {
            Day other = (Day) o;
            // The key orders by year, then month, then day, as long as month and day stay under
            // 100; hashCode uses the same key, so it agrees with equals.
            return (year * 10000 + month * 100 + day) - (other.year * 10000 + other.month * 100 + other.day);
        }

        public boolean equals(Object o) {
            return o instanceof Day && compareTo(o) == 0;
        }

        public int hashCode() {
            return year * 10000 + month * 100 + day;
        }
    }
}
