/*
 * Abstract base holding a volatile expired flag: setExpired raises it, and reload runs init, then
 * clears it.
 */
package com.normenix.util;

public abstract class Reloadable {
    private volatile boolean expired = false;
    public static boolean reloadEnabled;

    public final boolean isExpired() {
        return expired;
    }

    public final void setExpired() {
        expired = true;
    }

    public final void reload() {
        init();
        expired = false;
    }

    protected abstract void init();
}
