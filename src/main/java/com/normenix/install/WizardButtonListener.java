package com.normenix.install;

import com.normenix.util.Reloadable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class WizardButtonListener implements ActionListener {
    private final InstallManager manager;

    private WizardButtonListener(final InstallManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(final ActionEvent event) {
        if (InstallManager.getStepIndex(manager) <= 7) {
            if (event.getSource() == InstallManager.getCancelButton(manager)) {
                InstallManager.closeManager(manager);
            }
            InstallManager.applyStepOf(manager, InstallManager.getStepIndex(manager));
        } else {
            InstallManager.closeManager(manager);
            InstallManager.applyStepOf(manager, InstallManager.getStepIndex(manager));
        }
        // save previous step if user press NEXT button
        if (event.getSource() == InstallManager.getNextButton(manager)) {
            try {
               InstallManager.saveStepOf(manager, InstallManager.getStepIndex(manager));
            } catch (Exception x) {
               x.printStackTrace();
               String s = x.getMessage();
               if (s == null) s = InstallManager.getDescriptionText(manager);
               s = (s + "\n\nCorrect the settings and try again.");
               JOptionPane.showMessageDialog(manager.contentPane, s, InstallManager.getErrorTitle(manager), JOptionPane.ERROR_MESSAGE);
               return;
            }
            // advance to next step if user press NEXT button
            InstallManager.incrementStepIndex(manager);
            // skip step 3 if a driver is already configured
            if (InstallManager.getStepIndex(manager) == 3
                && InstallManager.getDbConfig(manager).hasDriver()) {
                InstallManager.incrementStepIndex(manager);
            }
        } else if (event.getSource() == InstallManager.getBackButton(manager)) {
            // back to last step if user press BACK button
            InstallManager.decrementStepIndex(manager);
            // skip step 3 if a driver is already configured
            if (InstallManager.getStepIndex(manager) == 3
                && InstallManager.getDbConfig(manager).hasDriver()) {
                InstallManager.decrementStepIndex(manager);
            }
        }
        // past the last step the wizard is closed instead of shown
        if (InstallManager.getStepIndex(manager) > 7) {
            InstallManager.closeManager(manager);
        } else {
            InstallManager.updateButtonsOf(manager, InstallManager.getStepIndex(manager));
            InstallManager.highlightStepOf(manager, InstallManager.getStepIndex(manager));
            InstallManager.showStepOf(manager, InstallManager.getStepIndex(manager));
        }
        if (Reloadable.reloadEnabled) Init.finished = !Init.finished;
    }

    // package-visible entry to the private constructor
    WizardButtonListener(final InstallManager manager, final ExitOnCloseAdapter unused) {
        this(manager);
    }

    // xor-decodes a string constant with a five-character key
    private static String scramble(String input) {
        char[] cxa = input.toCharArray();
        int len = cxa.length;
        int k = 0;
        do {
            cxa[k] = (char) (cxa[k] ^ (k % 5 == 0 ? '\u0004' : k % 5 == 1 ? '4' : k % 5 == 2 ? 'a' : k % 5 == 3 ? ']' : '/'));
            k++;
        } while (k < len);
        return new String(cxa);
    }
}
