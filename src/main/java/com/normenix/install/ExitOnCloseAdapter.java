package com.normenix.install;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Exits the program when the window containing the instance is closed.
 */
class ExitOnCloseAdapter extends WindowAdapter {
    private final InstallManager manager;

    ExitOnCloseAdapter(final InstallManager manager) {
        this.manager = manager;
    }

    public void windowClosing(final WindowEvent event) {
        manager.dispose();
        System.exit(0);
    }
}
