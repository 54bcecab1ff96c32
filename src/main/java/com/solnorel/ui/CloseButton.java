package com.solnorel.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * The <b>CloseButton</b> class defines a custom button appropriate for displaying
 * as a close button.
 */
public class CloseButton extends JButton {
   Color armedColor = Color.orange;
   Color rolloverColor = Color.orange.brighter();
   Color borderColor = Color.black;
   Color idleColor = Color.gray;
   Color iconColor = new Color(0,51,204);

   /**
    * Create a new CloseButton object.
    */
   public CloseButton() {
      // Without rollover tracking isRollover never turns true, so the hover highlight in paint
      // would never show.
      setRolloverEnabled(true);
      setFocusable(false);
      setBorder(BorderFactory.createEmptyBorder());
      setMaximumSize(new Dimension(12,12));
      setMinimumSize(new Dimension(12,12));
      setOpaque(false);
      setPreferredSize(new Dimension(12, 12));
      setContentAreaFilled(false);
      setBorderPainted(false);
   }

   /*
    * Lets the JButton superclass paint first, then draws the highlight
    * and the X on top of it.
    */
   public void paint(Graphics g) {
      super.paint(g);
      Color c = g.getColor();
      // Uses the preferred 12x12 size rather than the actual bounds, so the highlight and X stay
      // 12 pixels square even if a layout stretches the button.
      Dimension d = getPreferredSize();

      // Highlight the button if the button is armed
      if(getModel().isArmed()) {
         g.setColor(armedColor);
         g.fillRect(0, 0, d.width, d.height);
         g.setColor(borderColor);
         g.drawRect(0, 0, d.width-1, d.height-1);
         g.setColor(iconColor);
      }
      else if(getModel().isRollover()) {
         g.setColor(rolloverColor);
         g.fillRect(0, 0, d.width, d.height);
         g.setColor(borderColor);
         g.drawRect(0, 0, d.width-1, d.height-1);
         g.setColor(iconColor);
      }
      else {
         g.setColor(idleColor);
      }

      // Draw the X
      int bx = (d.width - 8) / 2;
      int by = (d.height-8) / 2;
      // Each diagonal is three pixels thick: a main line plus one offset line on either side.
      g.drawLine(bx, by, bx+7, by+7);
      g.drawLine(bx+1, by, bx+7, by+6);
      g.drawLine(bx, by+1, bx+6, by+7);
      g.drawLine(bx, by+7, bx+7, by);
      g.drawLine(bx, by+6, bx+6, by);
      g.drawLine(bx+1, by+7, bx+7, by+1);

      // Restores the caller's colour so later painting with this Graphics is unaffected.
      g.setColor(c);
   }
   // paint()



}
// class CloseButton
