/*
 * Passes OK button action events to GoToLineDialog.okPressed, which validates the number and
 * closes the dialog on success.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GoToLineOkListener implements ActionListener {

    private GoToLineDialog dlg;

    GoToLineOkListener( GoToLineDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent evt ) {
        dlg.okPressed( evt );
    }
}
