/*
 * Passes Cancel button action events to FileSelectionDialog.cancelSelection, which sets the cancel
 * result and closes the dialog.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FileSelectionCancelListener implements ActionListener {

    private FileSelectionDialog dlg;

    FileSelectionCancelListener( FileSelectionDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent evt ) {
        dlg.cancelSelection( evt );
    }
}
