package com.solnorel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * A check box that runs its handler each time the user ticks or unticks it.
 */
public class ActionCheckBox extends JCheckBox
{
   Action handler = null;

   public ActionCheckBox()
   {
      addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (handler != null)
               handler.actionPerformed();
         }
      });
   }

   public void setHandler(Action handler)
   {
      this.handler = handler;
   }
}
