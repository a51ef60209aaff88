/*
 * Runs a wrapped task once and then has the Scheduler book a new wrapper for the schedule's next
 * date, so each firing uses a fresh TimerTask.
 */
package com.normenix.util.timer;

import com.normenix.util.Reloadable;

import java.util.TimerTask;

class RecurringTask extends TimerTask {
    private final Scheduler scheduler;
    private TimerTask task;
    private Schedule schedule;

    public RecurringTask(Scheduler scheduler, TimerTask task,
        Schedule schedule)
    {
        boolean reloading = Scheduler.reloadEnabled;
        this.scheduler = scheduler;
        this.task = task;
        this.schedule = schedule;
        if(Reloadable.reloadEnabled)
            Scheduler.reloadEnabled = !reloading;
    }

    public void run() {
        // Catching every Throwable keeps a failing run from stopping the rescheduling below or
        // ending the Timer thread.
        try {
            task.run();
        }
        catch(Throwable ignore) { }
        scheduler.schedule(task, schedule);
    }
}
