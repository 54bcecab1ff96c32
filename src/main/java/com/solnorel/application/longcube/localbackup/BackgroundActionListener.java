/*
 * Forwards action events from the background button to RestorePanel2.onBackgroundClicked on the
 * panel passed in at construction.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BackgroundActionListener implements ActionListener {
   private RestorePanel2 target;

   BackgroundActionListener(RestorePanel2 target) {
      this.target = target;
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      this.target.onBackgroundClicked(evt);
   }
}
