/*
 * Paints a two-pixel bevel and reserves two pixels on every side. The top and left edges are white
 * on the outside and the component's background colour inside. The bottom and right edges are dark
 * grey on the outside and mid grey inside.
 */
package com.solnorel.ui.fileexplorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

class InsetBevelBorder extends AbstractBorder
{

  public InsetBevelBorder()
  {
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Color orig = g.getColor();
    //top and left
    g.setColor(new Color(255, 255, 255));
    g.drawLine(x, y, x + width, y);
    g.drawLine(x, y, x, y + height);

    // The inner top and left lines use the component's own background, so that inner edge blends
    // into the component.
    g.setColor(c.getBackground());
    g.drawLine(x + 1, y + 1, x + width, y + 1);
    g.drawLine(x + 1, y + 1, x + 1, y + height);

    //bottom and right
    g.setColor(new Color(64, 64, 64));
    // These outer lines are drawn after the white ones, so they overdraw the white pixels where
    // the edges meet at the bottom-left and top-right corners.
    g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    g.setColor(new Color(128, 128, 128));
    // The inner lines sit one pixel inward; with height = 20, the outer bottom row is 19 and this
    // one is 18.
    g.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
    g.drawLine(x + width - 2, y - 1, x + width - 2, y + height - 2);

    g.setColor(orig);
  }

  @Override
  public java.awt.Insets getBorderInsets(Component c)
  {
    return new Insets(2, 2, 2, 2);
  }

  @Override
  public java.awt.Insets getBorderInsets(Component c, Insets insets)
  {
    insets.bottom = 2;
    insets.right = 2;
    insets.top = 2;
    insets.left = 2;
    return insets;
  }
}
