package com.normenix.persistence;

import java.util.TimerTask;

class PoolLeakSweepTask extends TimerTask {
    private final JDBC1Pool pool;

    PoolLeakSweepTask(JDBC1Pool pool) {
        this.pool = pool;
    }

    public void run() {
        JDBC1Pool.refreshFromTimer(pool);
    }
}
