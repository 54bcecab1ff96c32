package com.solnorel.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box with a third, partial state: shown for a folder of which only
 * some contents are ticked. Ticking or unticking the box clears the partial
 * state. Used as a control and as the check box of tree and table cells, where
 * the hovered look is set by the renderer.
 */
public class TriStateCheckBox extends JCheckBox
{
   boolean partial = false;

   public TriStateCheckBox()
   {
      setIcon(new TriStateIcon());
   }

   public boolean isPartiallySelected()
   {
      return partial;
   }

   public void setPartiallySelected(boolean partial)
   {
      this.partial = partial;
      repaint();
   }

   public void setSelected(boolean selected)
   {
      partial = false;
      super.setSelected(selected);
   }

   public void setHovered(boolean hovered)
   {
      getModel().setRollover(hovered);
   }

   /**
    * The look and feel's check box icon, with a filled square on it in the
    * partial state.
    */
   class TriStateIcon implements Icon
   {
      public void paintIcon(Component c, Graphics g, int x, int y)
      {
         UIManager.getIcon("CheckBox.icon").paintIcon(c, g, x, y);
         if (partial)
         {
            g.setColor(isEnabled() ? getForeground() : UIManager.getColor("CheckBox.disabledText"));
            g.fillRect(x + 3, y + 3, getIconWidth() - 6, getIconHeight() - 6);
         }
      }

      public int getIconWidth()
      {
         return UIManager.getIcon("CheckBox.icon").getIconWidth();
      }

      public int getIconHeight()
      {
         return UIManager.getIcon("CheckBox.icon").getIconHeight();
      }
   }
}
