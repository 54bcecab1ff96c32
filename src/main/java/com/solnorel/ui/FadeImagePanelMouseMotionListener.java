/*
 * Forwards each mouse movement over a panel to that panel's onMouseMove method, with the event
 * unchanged.
 */
package com.solnorel.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class FadeImagePanelMouseMotionListener extends MouseMotionAdapter
{
   FadeImagePanel panel;

   FadeImagePanelMouseMotionListener(FadeImagePanel panel)
   {
      this.panel = panel;
   }

   public void mouseMoved(MouseEvent e)
   {
      panel.onMouseMove(e);
   }
}
