/*
 * Creates a panel laid out by a BorderLayout. Exceptions during setup are printed rather than
 * passed to the caller.
 */
package com.solnorel.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class BorderPanel extends JPanel
{
   BorderLayout layout = new BorderLayout();

   public BorderPanel()
   {
      try
      {
         initLayout();
      } catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   private void initLayout() throws Exception
   {
      setLayout(layout);
   }
}
