/*
 * Passes go-button action events to the panel's onGoPressed, which commits the address combo's
 * edited text.
 */
package com.solnorel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GoButtonListener implements ActionListener {

   private FileBrowserPanel panel = null;
   
   GoButtonListener(FileBrowserPanel panel) {
      this.panel = panel;
   }
   
   public void actionPerformed(ActionEvent e) {
      panel.onGoPressed(e);
   }

}
