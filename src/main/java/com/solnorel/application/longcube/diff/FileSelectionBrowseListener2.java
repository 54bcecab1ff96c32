/*
 * Passes action events from the second Browse button to FileSelectionDialog.browseFile2 on the
 * dialog given at construction.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FileSelectionBrowseListener2 implements ActionListener {

    private FileSelectionDialog dlg;

    FileSelectionBrowseListener2( FileSelectionDialog dlg ) {
        this.dlg = dlg;
    }

    public void actionPerformed( ActionEvent evt ) {
        dlg.browseFile2( evt );
    }
}
