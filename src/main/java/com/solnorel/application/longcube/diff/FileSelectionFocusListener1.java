/*
 * Passes focus-gained events from the first path field to FileSelectionDialog.onFile1FocusGained,
 * which selects the field's text.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FileSelectionFocusListener1 extends FocusAdapter {

    private FileSelectionDialog dlg;

    FileSelectionFocusListener1( FileSelectionDialog dlg ) {
        this.dlg = dlg;
    }

    public void focusGained( FocusEvent e ) {
        dlg.onFile1FocusGained( e );
    }

}
