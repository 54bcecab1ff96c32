/*
 * Passes Cancel button action events to GoToLineDialog.cancelPressed, which sets CANCEL_OPTION and
 * closes the dialog.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GoToLineCancelListener implements ActionListener {

    private GoToLineDialog dlg;

    GoToLineCancelListener( GoToLineDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent evt ) {
        dlg.cancelPressed( evt );
    }
}
