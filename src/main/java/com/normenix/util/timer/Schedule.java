/*
 * Supplies successive run times; Scheduler treats a null result as the end and cancels the task.
 */
package com.normenix.util.timer;

import java.util.Date;

public interface Schedule {
    public Date next();
}
