/*
 * Forwards the mouse entering and leaving a panel to that panel's onMouseEnter and onMouseExit
 * methods, passing the event unchanged.
 */
package com.solnorel.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class FadeImagePanelMouseListener extends MouseAdapter
{
   FadeImagePanel panel;

   FadeImagePanelMouseListener(FadeImagePanel panel)
   {
      this.panel = panel;
   }

   /**
    * Other mouse events keep MouseAdapter's empty handlers.
    */
   public void mouseEntered(MouseEvent e)
   {
      panel.onMouseEnter(e);
   }

   public void mouseExited(MouseEvent e)
   {
      panel.onMouseExit(e);
   }
}
