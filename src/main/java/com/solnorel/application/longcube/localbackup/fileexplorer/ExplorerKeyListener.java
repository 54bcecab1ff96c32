/*
 * Hands each key press to FileListPane.onKeyPressed; key releases and typed keys are not
 * forwarded.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ExplorerKeyListener extends KeyAdapter {
   private FileListPane pane;

   ExplorerKeyListener(FileListPane pane) {
      this.pane = pane;
   }

   public void keyPressed(KeyEvent event) {
      this.pane.onKeyPressed(event);
   }
}
