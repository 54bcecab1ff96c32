/*
 * Makes a JLabel look and act like a clickable link. updateAppearance builds the shown text from
 * linkText as HTML in one of four colors, for the disabled, normal, hovered and pressed states,
 * and underlines it while hovered. It also swaps the icon between the base, selected and hover
 * images. The package listener classes route mouse, motion and focus events to the on* methods,
 * which update state on this label or through its LinkGroup. A left press followed by a release
 * while still hovered queues the handler's actionPerformed on the event thread.
 */
package com.solnorel.ui;

import java.awt.Cursor;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class LinkLabel extends JLabel
{
   Icon baseIcon = null;
   Icon selectedIcon = null;
   Icon hoverIcon = null;
   boolean hovered = false;
   boolean pressed = false;
   /**
    * Plain text before it is wrapped in HTML. Null shows no text.
    */
   String linkText = "";
   LinkGroup group = null;
   Action handler = null;
   /**
    * Color strings are inserted as written into the font element's color attribute.
    */
   String disabledColor = "#888888";
   String normalColor = "#278cde";
   String hoverColor = "#FF6600";
   String pressedColor = "#FF3300";

   public LinkLabel()
   {
      try
      {
         initListeners();
      } catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public LinkLabel(String text)
   {
      super(text);
      // JLabel's constructor calls the overridden setText before this class's field initializers
      // run, and those initializers then reset linkText. The text is therefore stored and
      // formatted again here.
      linkText = text;
      updateAppearance();
      try
      {
         initListeners();
      } catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public LinkLabel(String text, int horizontalAlignment)
   {
      super(text, horizontalAlignment);
      linkText = text;
      updateAppearance();
      try
      {
         initListeners();
      } catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public LinkLabel(Icon image)
   {
      super(image);
      // Stored again for the same reason: the field initializer resets baseIcon after the
      // superclass constructor calls setIcon.
      baseIcon = image;
      try
      {
         initListeners();
      } catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public LinkLabel(Icon image, int horizontalAlignment)
   {
      super(image, horizontalAlignment);
      baseIcon = image;
      try
      {
         initListeners();
      } catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public LinkLabel(String text, Icon icon, int horizontalAlignment)
   {
      super(text, icon, horizontalAlignment);
      linkText = text;
      baseIcon = icon;
      updateAppearance();
      try
      {
         initListeners();
      } catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   private void initListeners() throws Exception
   {
      // The label is focusable so that losing focus can reset the hover and pressed state through
      // LinkFocusListener.
      this.setFocusable(true);
      addMouseMotionListener(new LinkMotionListener(this));
      addFocusListener(new LinkFocusListener(this));
      addMouseListener(new LinkMouseListener(this));
   }

   public void setHandler(Action handler)
   {
      this.handler = handler;
   }

   /**
    * Records the base icon, which is restored whenever the label is enabled and not hovered.
    */
   public void setIcon(Icon image)
   {
      baseIcon = image;
      super.setIcon(image);
   }

   /**
    * Shown while hovered but not pressed. Null keeps the current icon.
    */
   public void setSelectedIcon(Icon image)
   {
      selectedIcon = image;
   }

   /**
    * Shown while hovered and pressed. Null keeps the current icon.
    */
   public void setHoverIcon(Icon image)
   {
      hoverIcon = image;
   }

   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      updateAppearance();
   }

   /**
    * Stores the raw text, which is shown only after link formatting.
    */
   public void setText(String text)
   {
      linkText = text;
      updateAppearance();
   }

   public void setNormalColor(String color)
   {
      normalColor = color;
      updateAppearance();
   }

   public void setDisabledColor(String color)
   {
      disabledColor = color;
      updateAppearance();
   }

   public void setHoverColor(String color)
   {
      hoverColor = color;
      updateAppearance();
   }

   public void setPressedColor(String color)
   {
      pressedColor = color;
      updateAppearance();
   }

   protected void setGroup(LinkGroup group)
   {
      this.group = group;
   }

   /**
    * Example: linkText Open while enabled and not hovered is shown in color #278cde, face Dialog,
    * with no underline. Hovering underlines it and uses hoverColor, or pressedColor while pressed.
    * When disabled, the icon is left unchanged.
    */
   protected void updateAppearance()
   {
      if (isEnabled())
      {
         if (hovered)
         {
            if (pressed)
            {
               if (hoverIcon != null)
                  super.setIcon(hoverIcon);
            }
            else
            {
               if (selectedIcon != null)
                  super.setIcon(selectedIcon);
            }

            if (linkText != null)
            {
               if (pressed)
                  super.setText("<html><font color='" + pressedColor
                        + "' face='Dialog'><u>" + linkText
                        + "</u></font></html>");
               else
                  super.setText("<html><font color='" + hoverColor
                        + "' face='Dialog'><u>" + linkText
                        + "</u></font></html>");
            }
            else
               super.setText(null);
         }
         else
         {
            super.setIcon(baseIcon);
            if (linkText != null)
               super.setText("<html><font color='" + normalColor
                     + "' face='Dialog'>" + linkText + "</font></html>");
            else
               super.setText(null);
         }
      }
      else
      {
         if (linkText != null)
            super.setText("<html><font color='" + disabledColor
                  + "' face='Dialog'>" + linkText + "</font></html>");
         else
            super.setText(null);
      }
      // Resets the label's UI delegate from the current look and feel after each change.
      updateUI();
   }

   /**
    * Sets raw text without link formatting. The next updateAppearance call overwrites it.
    */
   protected void applyText(String text)
   {
      super.setText(text);
   }

   protected void setPressed(boolean value)
   {
      // Pressing implies hovering, while releasing leaves hovered unchanged.
      pressed = value;
      if (pressed)
         hovered = true;

      updateAppearance();
   }

   protected void setHovered(boolean value)
   {
      // Also switches between the hand cursor and the default cursor.
      hovered = value;
      if (hovered)
         setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      else
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      updateAppearance();
   }

   void onMouseEntered(MouseEvent e)
   {
      if (group != null)
         group.setHovered(true);
      else
         setHovered(true);

      // BUTTON1_DOWN_MASK is 1024, so this test holds only while the left button is down.
      // Re-entering during a drag that began on this label restores the pressed look; entering in
      // any other state clears pressed.
      if (pressed && (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == 1024)
      {
         if (group != null)
            group.setPressed(true);
         else
            setPressed(true);
      }
      else
      {
         if (group != null)
            group.setPressed(false);
         else
            setPressed(false);
      }
   }

   void onMouseExited(MouseEvent e)
   {
      if (group != null)
         group.setHovered(false);
      else
         setHovered(false);
   }

   void onMousePressed(MouseEvent e)
   {
      // Only the left button starts a click.
      if (e.getButton() == MouseEvent.BUTTON1)
      {
         if (group != null)
            group.setPressed(true);
         else
            setPressed(true);
      }
   }

   protected void onMouseReleased(MouseEvent e)
   {
      if (e.getButton() == MouseEvent.BUTTON1 && isEnabled())
      {
         // Example: press, drag out (hover cleared, pressed kept), then release: the else branch
         // clears pressed and nothing runs. If the pointer instead comes back with the button held
         // and is released, hovered and pressed are both true, so the handler runs.
         if (hovered && pressed)
         {
            if (group != null)
               group.setHovered(false);
            else
               setHovered(false);

            // invokeLater lets the current mouse event finish before the action runs.
            if (handler != null)
               SwingUtilities.invokeLater(new Runnable()
               {
                 public void run()
                 {
                    handler.actionPerformed();
                 }
               });
         }
         else
         {
            if (group != null)
               group.setPressed(false);
            else
               setPressed(false);
         }
      }
   }

   public void onFocusLost(FocusEvent e)
   {
      // Focus loss clears both states so the link does not stay highlighted.
      if (group != null)
      {
         group.setHovered(false);
         group.setPressed(false);
      }
      else
      {
         setHovered(false);
         setPressed(false);
      }
   }

   /**
    * Each motion event reasserts hover, for example after a completed click cleared it while the
    * pointer is still over the label.
    */
   public void onMouseMoved(MouseEvent e)
   {
      if (group != null)
         group.setHovered(true);
      else
         setHovered(true);
   }
}
