/*
 * Timer task that, on each scheduled run, hands the pool it was built with to
 * JDBC1Pool.refreshFromTimer.
 */
package com.normenix.persistence;

import java.util.TimerTask;

class PoolIdleReaperTask extends TimerTask {
    private final JDBC1Pool pool;

    PoolIdleReaperTask(JDBC1Pool pool) {
        this.pool = pool;
    }

    public void run() {
        JDBC1Pool.refreshFromTimer(pool);
    }
}
