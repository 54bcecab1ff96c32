package com.solnorel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens and acts when the user clicks the {OK} button.
 */
class OkListener2 implements ActionListener {

   /**
    * Never null-checked here; a null dialog fails only on the first click, with a
    * NullPointerException.
    */
   private DatePickerDialog dialog;

   /**
    * Constructs an ok button listener for the given date time dialog
    * panel.
    */
   OkListener2(DatePickerDialog dialog) {
      this.dialog = dialog;
   }

   /**
    * Handles this action performed event.  This will commit the new date/time value.
    *
    * @param e ActionEvent
    */
   @Override
   public void actionPerformed(ActionEvent e) {
      // The click is only forwarded; committing the value is left to the dialog's confirm method.
      dialog.confirm(e);
   }

}
