/*
 * Relays clicks, presses and releases to FileListPane.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ExplorerMouseListener extends MouseAdapter {
   private FileListPane pane;

   ExplorerMouseListener(FileListPane pane) {
      this.pane = pane;
   }

   public void mouseClicked(MouseEvent event) {
      this.pane.onMouseClicked(event);
   }

   /**
    * Every press goes to onMouseRightPressed, whichever button was used; the listener does not
    * check the button itself.
    */
   public void mousePressed(MouseEvent event) {
      this.pane.onMouseRightPressed(event);
   }

   public void mouseReleased(MouseEvent event) {
      this.pane.onMouseReleased(event);
   }
}
