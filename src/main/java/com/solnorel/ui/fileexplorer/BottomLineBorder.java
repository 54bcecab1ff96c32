/*
 * Paints a one-pixel grey line along the bottom row of the border area and reports one-pixel
 * insets on every side. Swing therefore lays content out inside a one-pixel margin, although only
 * the bottom row is drawn.
 */
package com.solnorel.ui.fileexplorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
* A border that draws a single line along its bottom edge.
*/
class BottomLineBorder extends AbstractBorder
{

  public BottomLineBorder()
  {
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    // The current colour is saved and restored after drawing, so later painting with the same
    // Graphics keeps its colour.
    Color orig = g.getColor();
    // With y = 0 and height = 20, the line runs along row 19, the last row inside the area.
    g.setColor(new Color(172, 168, 153));
    //bottom
    g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    g.setColor(orig);
  }

  @Override
  public java.awt.Insets getBorderInsets(Component c)
  {
    return new Insets(1, 1, 1, 1);
  }

  @Override
  public java.awt.Insets getBorderInsets(Component c, java.awt.Insets insets)
  {
    // This form fills the caller's Insets in place and returns it, using the same values as the
    // one-argument form.
    insets.bottom = 1;
    insets.right = 1;
    insets.top = 1;
    insets.left = 1;
    return insets;
  }
}
