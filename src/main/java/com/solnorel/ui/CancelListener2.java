package com.solnorel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens and acts when the user clicks the {Cancel} button.
 */
class CancelListener2 implements ActionListener {

   /**
    * Never null-checked here; a null dialog fails only on the first click, with a
    * NullPointerException.
    */
   private DatePickerDialog dialog;

   /**
    * Constructs a cancel button listener for the given date time dialog
    * panel.
    */
   CancelListener2(DatePickerDialog dialog) {
      this.dialog = dialog;
   }

   /**
    * Handles the action performed event.  This will cancel and close
    * the dialog.
    *
    * @param e ActionEvent
    */
   @Override
   public void actionPerformed(ActionEvent e) {
      // The click is only forwarded; closing and discarding are left to the dialog's cancel
      // method.
      dialog.cancel(e);
   }

}
