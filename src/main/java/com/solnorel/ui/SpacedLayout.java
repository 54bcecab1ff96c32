package com.solnorel.ui;

import java.awt.GridLayout;

/**
 * Lays components out one under the other, in one column, with a gap between them.
 */
public class SpacedLayout extends GridLayout
{
   public SpacedLayout(int gap)
   {
      super(0, 1, 0, gap);
   }
}
