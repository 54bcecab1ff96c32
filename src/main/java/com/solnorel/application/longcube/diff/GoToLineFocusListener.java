/*
 * Passes focus-gained events from the line field to GoToLineDialog.onLineFocusGained, which
 * selects the field's text.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class GoToLineFocusListener extends FocusAdapter {

    private GoToLineDialog dlg;

    GoToLineFocusListener( GoToLineDialog dlg ) {
        this.dlg = dlg;
    }

    public void focusGained( FocusEvent e ) {
        dlg.onLineFocusGained( e );
    }
}
