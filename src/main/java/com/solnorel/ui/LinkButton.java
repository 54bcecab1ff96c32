package com.solnorel.ui;

import javax.swing.Icon;

/**
 * A link label used as a button. Subclasses that draw their own pressed look
 * keep in armed whether the mouse is over the button.
 */
public class LinkButton extends LinkLabel
{
   protected boolean armed = false;

   public LinkButton()
   {
   }

   public LinkButton(String text)
   {
      super(text);
   }

   public LinkButton(String text, int horizontalAlignment)
   {
      super(text, horizontalAlignment);
   }

   public LinkButton(Icon image)
   {
      super(image);
   }

   public LinkButton(Icon image, int horizontalAlignment)
   {
      super(image, horizontalAlignment);
   }

   public LinkButton(String text, Icon icon, int horizontalAlignment)
   {
      super(text, icon, horizontalAlignment);
   }
}
