/*
 * Passes action events from the first Browse button to FileSelectionDialog.browseFile1 on the
 * dialog given at construction.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FileSelectionBrowseListener1 implements ActionListener {

    private FileSelectionDialog dlg;

    FileSelectionBrowseListener1( FileSelectionDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent evt ) {
        dlg.browseFile1( evt );
    }
}
