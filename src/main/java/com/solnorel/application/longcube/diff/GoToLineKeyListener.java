/*
 * Passes key presses in the line field to GoToLineDialog.onLineKeyPressed, where Enter confirms
 * the number.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class GoToLineKeyListener extends KeyAdapter {

    private GoToLineDialog dlg;

    GoToLineKeyListener( GoToLineDialog dlg ) {
        this.dlg = dlg;
    }

    public void keyPressed( KeyEvent evt ) {
        dlg.onLineKeyPressed( evt );
    }
}
