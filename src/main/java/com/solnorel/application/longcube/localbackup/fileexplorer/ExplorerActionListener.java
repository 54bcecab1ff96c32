/*
 * Sends every action event from the component it is registered on to FileListPane.onOpenBackup,
 * whatever the action command.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExplorerActionListener implements ActionListener {
   private FileListPane pane;

   ExplorerActionListener(FileListPane pane) {
      this.pane = pane;
   }

   public void actionPerformed(ActionEvent event) {
      this.pane.onOpenBackup(event);
   }
}
