/*
 * Passes focus loss from a LinkLabel to its onFocusLost, which resets the hover and pressed state.
 */
package com.solnorel.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class LinkFocusListener extends FocusAdapter
{
   private LinkLabel link;

   LinkFocusListener(LinkLabel link)
   {
      this.link = link;
   }

   public void focusLost(FocusEvent e)
   {
      link.onFocusLost(e);
   }
}
