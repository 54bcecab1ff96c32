/*
 * Hands each key press to BackupVersionPanel.onKeyPressed; releases and typed keys fall through to
 * KeyAdapter's empty methods.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ExplorerPaneKeyListener extends KeyAdapter {
    private BackupVersionPanel pane;

    ExplorerPaneKeyListener(BackupVersionPanel pane) {
        this.pane = pane;
    }

    public void keyPressed(KeyEvent event) {
        this.pane.onKeyPressed(event);
    }
}
