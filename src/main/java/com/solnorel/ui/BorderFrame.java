/*
 * Creates a top-level window whose content pane uses a BorderLayout. Exceptions during setup are
 * printed, not thrown.
 */
package com.solnorel.ui;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class BorderFrame extends JFrame
{
   BorderLayout layout = new BorderLayout();   

   public BorderFrame()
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
      getContentPane().setLayout(layout);
   }


}
