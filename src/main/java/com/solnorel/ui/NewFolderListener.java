/*
 * Routes new-folder button clicks to the panel's onNewFolderPressed, which creates a folder in the
 * current directory and begins editing it.
 */
package com.solnorel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewFolderListener implements ActionListener {

   private FileBrowserPanel panel = null;
   
   NewFolderListener(FileBrowserPanel panel) {
      this.panel = panel;
   }
   
   public void actionPerformed(ActionEvent e) {
      panel.onNewFolderPressed(e);
   }

}
