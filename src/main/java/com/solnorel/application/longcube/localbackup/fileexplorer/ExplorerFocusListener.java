/*
 * Forwards focus gained and focus lost events to FileListPane's onFocusGained and onFocusLost
 * handlers, using the pane held from construction.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ExplorerFocusListener extends FocusAdapter {
   private FileListPane pane;

   ExplorerFocusListener(FileListPane pane) {
      this.pane = pane;
   }

   public void focusGained(FocusEvent event) {
      this.pane.onFocusGained(event);
   }

   public void focusLost(FocusEvent event) {
      this.pane.onFocusLost(event);
   }
}
