/*
 * Forwards the Previous button's action event to the wizard's goBack, which steps back one page.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrevListener implements ActionListener {
    private SetupWizard owner;

    PrevListener(SetupWizard owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.goBack(e);
    }

}
