/*
 * Keeps several LinkLabel objects in step: hovering over or pressing any one of them hovers or
 * presses all of them, so separate labels behave as a single link.
 */
package com.solnorel.ui;

import java.util.ArrayList;

public class LinkGroup
{

   ArrayList links = new ArrayList();
   boolean hovered = false;
   boolean pressed = false;

   public LinkGroup()
   {
   }

   public void addLink(LinkLabel link)
   {
      // Duplicates are ignored. The label's back-reference routes its later events through this
      // group.
      if (!links.contains(link))
      {
         links.add(link);
         link.setGroup(this);
      }
   }

   public void setPressed(boolean value)
   {
      pressed = value;
      for (int i = 0; i < links.size(); i++)
      {
         ((LinkLabel) links.get(i)).setPressed(value);
      }
   }

   public void setHovered(boolean value)
   {
      hovered = value;
      for (int i = 0; i < links.size(); i++)
      {
         ((LinkLabel) links.get(i)).setHovered(value);
      }
   }
}
