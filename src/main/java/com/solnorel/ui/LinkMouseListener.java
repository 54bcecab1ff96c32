/*
 * Forwards enter, exit, press and release events from a LinkLabel to its matching on* methods.
 * Click events are not forwarded, because LinkLabel detects a click from the press and release
 * itself.
 */
package com.solnorel.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LinkMouseListener extends MouseAdapter
{
   LinkLabel link;

   LinkMouseListener(LinkLabel link)
   {
      this.link = link;
   }

   public void mouseEntered(MouseEvent e)
   {
      link.onMouseEntered(e);
   }

   public void mouseExited(MouseEvent e)
   {
      link.onMouseExited(e);
   }

   public void mousePressed(MouseEvent e)
   {
      link.onMousePressed(e);
   }

   public void mouseReleased(MouseEvent e)
   {
      link.onMouseReleased(e);
   }
}
