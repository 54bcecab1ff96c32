/*
 * Forwards slider change events to RestorePanel2.onSpeedChanged, which saves the chosen speed
 * index once the user stops dragging.
 */
package com.solnorel.application.longcube.localbackup;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SpeedChangeListener implements ChangeListener {
   private RestorePanel2 target;

   SpeedChangeListener(RestorePanel2 target) {
      this.target = target;
   }

   @Override
   public void stateChanged(ChangeEvent evt) {
      this.target.onSpeedChanged(evt);
   }
}
