/*
 * Lets the user choose a driver file. The chooser opens at the driver path held in the manager's
 * database config. On approval, the chosen path goes into the manager's driver path field, and the
 * field's trimmed text is stored back into that config.
 */
package com.normenix.install;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

class DriverBrowseListener implements ActionListener {
    private final JPanel panel;
    private final InstallManager manager;

    DriverBrowseListener(final InstallManager manager, final JPanel panel) {
        this.manager = manager;
        this.panel = panel;
    }

    public void actionPerformed(final ActionEvent event) {
        final JFileChooser chooser = new JFileChooser(
                InstallManager.getDbConfig(manager).getDriverPath());
        if (chooser.showDialog(
                panel, InstallManager.getDriverTitle(manager)) != JFileChooser.APPROVE_OPTION) {
            // Cancel or closing the dialog leaves both the field and the config unchanged.
            return;
        }
        InstallManager.getDriverPathField(manager).setText(chooser.getSelectedFile().getPath());
        final String driverPath = InstallManager.getDriverPathField(manager).getText().trim();
        InstallManager.getDbConfig(manager).setDriverPath(driverPath);
    }
}
