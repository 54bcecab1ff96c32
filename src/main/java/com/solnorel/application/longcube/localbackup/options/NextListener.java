/*
 * Forwards the Next button's action event to the wizard's goNext, which advances or finishes
 * setup.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextListener implements ActionListener {
    private SetupWizard owner;

    NextListener(SetupWizard owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.goNext(e);
    }

}
