/*
 * Hands each action from a history menu item to the panel's onHistoryItemSelected, which navigates
 * to that entry without recording it again.
 */
package com.solnorel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HistoryItemListener implements ActionListener {

   private FileBrowserPanel panel = null;
   
   HistoryItemListener(FileBrowserPanel panel) {
      this.panel = panel;
   }
   
   public void actionPerformed(ActionEvent e) {
      panel.onHistoryItemSelected(e);
   }

}
