/*
 * Forwards clicks on the stop or finish button to RestorePanel2.onStopClicked on the panel passed
 * in at construction.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StopActionListener implements ActionListener {
   private RestorePanel2 target;

   StopActionListener(RestorePanel2 target) {
      this.target = target;
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      this.target.onStopClicked(evt);
   }
}
