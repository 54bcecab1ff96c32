/*
 * Passes each item event from the address combo box to the owning panel's onAddressChanged, which
 * decides whether to navigate.
 */
package com.solnorel.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class AddressComboListener implements ItemListener {

   private FileBrowserPanel panel = null;
   
   AddressComboListener(FileBrowserPanel panel) {
      this.panel = panel;
   }
   
   public void itemStateChanged(ItemEvent e) {
      panel.onAddressChanged(e);
   }   

}
