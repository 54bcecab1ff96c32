/*
 * Passes key presses in the first path field to FileSelectionDialog.onFile1KeyPressed, where Enter
 * starts validation.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class FileSelectionKeyListener1 extends KeyAdapter {

    private FileSelectionDialog dlg;

    FileSelectionKeyListener1( FileSelectionDialog dlg ) {
        this.dlg = dlg;
    }

    public void keyPressed( KeyEvent evt ) {
        dlg.onFile1KeyPressed( evt );
    }
}
