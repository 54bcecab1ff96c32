package com.solnorel.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listens and acts when the user clicks on the toggle button.
 */
class ToggleMouseListener extends MouseAdapter {


   private CollapsiblePanel2 panel;

   /**
    * Constructs a toggle mouse listener for the given collapsible panel.
    */
   ToggleMouseListener(CollapsiblePanel2 panel) {
      this.panel = panel;
   }

   /**
    * Handles this mouse released event.  This will toggle the body panel
    * open or closed.
    */
   @Override
   public void mouseReleased(MouseEvent e) {
      // Acts on release rather than click, so a press that drifts before release still toggles;
      // toggle filters by button.
      panel.toggle(e);
   }

}  //class ToggleMouseListener
