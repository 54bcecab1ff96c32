/*
 * Forwards mouse motion over a LinkLabel to onMouseMoved, which keeps the link in its hovered
 * state.
 */
package com.solnorel.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class LinkMotionListener extends MouseMotionAdapter
{
   private LinkLabel link;

   LinkMotionListener(LinkLabel link)
   {
      this.link = link;
   }

   public void mouseMoved(MouseEvent e)
   {
      link.onMouseMoved(e);
   }

}
