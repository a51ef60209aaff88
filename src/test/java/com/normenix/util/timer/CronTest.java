/*
 * Tests the timer package: CronSchedule parses five time fields and a task class name and its
 * next() gives matching dates; Scheduler runs a TimerTask on each date a Schedule gives until it
 * returns null; Cron.start returns a running Timer. Entries without a task or with an unreadable
 * field fail on next() with a message naming the bad part.
 */
package com.normenix.util.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CronTest {

    /**
     * Named by class name at the end of each entry; its run does nothing, so only scheduling is
     * checked.
     */
    public static class Tick extends TimerTask {
        public void run() {
        }
    }

    @Test
    public void parsesAnEntryAndTheSchedulerRunsTheTask() throws Exception {
        // Every 15 minutes from 8 to 17 o'clock in months 1 and 6; Calendar months count from
        // zero, so these are January and June.
        CronSchedule sched = new CronSchedule("*/15 8-17 * 1,6 * " + Tick.class.getName());
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < 3; i++) {
            c.setTime(sched.next());
            assertEquals(0, c.get(Calendar.MINUTE) % 15);
            assertTrue(c.get(Calendar.HOUR_OF_DAY) >= 8 && c.get(Calendar.HOUR_OF_DAY) <= 17);
            assertTrue(c.get(Calendar.MONTH) == Calendar.JANUARY || c.get(Calendar.MONTH) == Calendar.JUNE);
        }

        // the task runs through a RecurringTask on each date, and is cancelled when none is left
        final CountDownLatch ran = new CountDownLatch(2);
        // Gives "now" twice, then null, ending the schedule after two runs.
        Schedule twice = new Schedule() {
            int n;
            public Date next() {
                return n++ < 2 ? new Date() : null;
            }
        };
        TimerTask task = new TimerTask() {
            public void run() {
                ran.countDown();
            }
        };
        Scheduler scheduler = new Scheduler(true);
        scheduler.schedule(task, twice);
        // Both runs must come within 5 seconds.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        scheduler.cancel();

        // Runs the task every minute under the name "tick"; the timer is cancelled at once so it
        // does not keep running.
        Timer timer = new Cron().start("tick", "* * * * * " + Tick.class.getName());
        assertNotNull(timer);
        timer.cancel();
        // Called without arguments; the test only requires that it returns without throwing.
        Cron.main(new String[0]);
    }

    @Test(timeout = 10000)
    public void anEntryWithoutATaskOrWithABadFieldFailsOnNext() {
        try {
            // Five fields and no task name make the whole entry bad.
            new CronSchedule("* * * * *").next();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Bad cron entry: * * * * *", e.getMessage());
        }
        // Each pair holds an entry prefix and the message expected for it: a non-numeric field and
        // a range with a non-numeric end.
        String[][] bad = {{"x * * * * ", "Bad cron field: x"}, {"* 8-x * * * ", "Bad cron range: 8-x"}};
        for (String[] entry : bad) {
            try {
                new CronSchedule(entry[0] + Tick.class.getName()).next();
                fail(entry[0]);
            } catch (RuntimeException e) {
                assertEquals(entry[1], e.getMessage());
            }
        }
    }
}
