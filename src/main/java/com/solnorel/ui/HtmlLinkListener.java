/*
 * Forwards every hyperlink event from an HtmlPanel's editor to that panel's onHyperlink, which
 * filters and dispatches it.
 */
package com.solnorel.ui;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class HtmlLinkListener implements HyperlinkListener
{
   HtmlPanel panel;

   HtmlLinkListener(HtmlPanel panel)
   {
      this.panel = panel;
   }

   public void hyperlinkUpdate(HyperlinkEvent e)
   {
      panel.onHyperlink(e);
   }
}
