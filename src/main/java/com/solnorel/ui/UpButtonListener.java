/*
 * Forwards each action event it receives to the file browser panel's onUpPressed method.
 */
package com.solnorel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UpButtonListener implements ActionListener {

   private FileBrowserPanel panel = null;
   
   UpButtonListener(FileBrowserPanel panel) {
      this.panel = panel;
   }
   
   public void actionPerformed(ActionEvent e) {
      panel.onUpPressed(e);
   }

}
