/*
 * Pairs a main button with a small arrow toggle that opens a popup of menu items, making the two
 * act as one split button. Clicking the main button replays the first menu item's action
 * listeners, while selecting the arrow shows the popup below the main button. Cross-linked button
 * models and a change listener keep the armed, enabled and rollover states in step between the
 * two. Both buttons stay disabled until an item is added and are disabled again when the list
 * empties.
 */
package com.solnorel.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class HistoryButtonGroup implements ActionListener, ItemListener, ChangeListener, PopupMenuListener {

   /**
    * Mirrors the popup's entries in the same order, so index 0 here is the item that the main
    * button replays.
    */
   ArrayList menuItems = new ArrayList();

   private JPopupMenu popupMenu = new JPopupMenu();
   MainButtonModel mainModel = null;
   ArrowToggleModel arrowModel = null;
   JButton mainButton = new JButton();
   ArrowToggleButton arrowButton = new ArrowToggleButton(1);

   public HistoryButtonGroup() {
      initButtons();
   }

   public JButton getMainButton() {
      return mainButton;
   }

   public JToggleButton getArrowToggleButton() {
      return arrowButton;
   }

   private void initButtons() {
      arrowButton.setOpaque(false);
      arrowButton.setPreferredSize(new Dimension(12,20));
      arrowButton.setFocusable(false);

      // Each model reads the other's state. The main model reports rollover while the arrow is
      // selected, and the arrow model reports pressed while the main button is pressed, so both
      // look active together.
      mainModel = new MainButtonModel();
      arrowModel = new ArrowToggleModel();
      mainButton.setModel(mainModel);
      arrowButton.setModel(arrowModel);
      mainModel.setDelegate(arrowButton.getModel());
      arrowModel.setDelegate(mainModel);
      mainButton.addChangeListener(this);
      mainButton.addActionListener(this);
      arrowButton.addChangeListener(this);
      arrowButton.addItemListener(this);
      popupMenu.addPopupMenuListener(this);

      popupMenu.setFocusable(false);

      // Disabled until addMenuItem supplies something to show or replay.
      mainButton.setEnabled(false);
      arrowButton.setEnabled(false);

   }

   public synchronized void addMenuItem(JMenuItem item) {
      addMenuItem(item, false);
   }

   /**
    * With showFirst, the new item goes to the front: the popup is emptied and refilled from
    * menuItems so its order matches the list. Otherwise the item is appended to both. Either way
    * both buttons become enabled.
    */
   public synchronized void addMenuItem(JMenuItem item, boolean showFirst) {

      item.setFocusable(false);

      if(showFirst) {
         // remove all menu items
         int size = menuItems.size();
         for(int i=0; i < size; i++) {
            popupMenu.remove(0);
         }
         // add new item
         menuItems.add(0, item);
         // rebuild popup
         size = menuItems.size();
         for(int i=0; i < size; i++) {
            popupMenu.add((JMenuItem)menuItems.get(i));
         }
      }
      else {
         popupMenu.add(item);
         menuItems.add(item);
      }
      mainButton.setEnabled(true);
      arrowButton.setEnabled(true);
   }

   /**
    * index must be valid for both the popup and the list, which hold the same items in the same
    * order. Removing the last item disables both buttons.
    */
   public synchronized void removeMenuItem(int index) {
      popupMenu.remove(index);
      menuItems.remove(index);
      if(menuItems.size() == 0) {
         mainButton.setEnabled(false);
         arrowButton.setEnabled(false);
      }
   }

   /**
    * Empties both in lockstep from the front, and disables the buttons even when there was nothing
    * to remove.
    */
   public synchronized void clearMenuItems() {
      while(menuItems.size() > 0) {
         popupMenu.remove(0);
         menuItems.remove(0);
      }
      mainButton.setEnabled(false);
      arrowButton.setEnabled(false);
   }


   // action listener
   // called when main button is pressed
   public void actionPerformed(ActionEvent e) {
      Object o = e.getSource();
      // The built event uses the menu item as its source, so a handler that checks for the item
      // type, such as onHistoryItemSelected, treats a main-button click like choosing the first
      // popup entry.
      if(o != null && o == mainButton && menuItems.size() > 0) {
         ActionEvent ae = new ActionEvent(menuItems.get(0), 0,
               ((JMenuItem)menuItems.get(0)).getActionCommand());
         ActionListener[] listeners = ((JMenuItem)menuItems.get(0)).getActionListeners();
         if(listeners != null) {
            for(int i=0; i < listeners.length; i++) {
               listeners[i].actionPerformed(ae);
            }
         }
      }
   }

   // called when arrow button is modified (pressed)
   public void itemStateChanged(ItemEvent e) {
      // Only the selecting edge opens the popup. popupMenuWillBecomeInvisible clears the selection
      // again, so the next arrow click reopens it.
      if(e.getStateChange() == ItemEvent.SELECTED) {
			// Placed at the main button's preferred height so the menu drops just below the pair.
			popupMenu.show(mainButton, 0, mainButton.getPreferredSize().height);
      }
   }

   // change listener
   public void stateChanged(ChangeEvent e) {
      Object o = e.getSource();
      if(o != null) {
         // Turn off the listening while we make changes
         mainButton.removeChangeListener(this);
         arrowButton.removeChangeListener(this);

         if(o == mainButton) {

            // Changes to the main button drive the arrow: its armed and enabled states are copied,
            // and an enabled main button that is selected or armed is forced into rollover.
            arrowButton.getModel().setArmed(mainButton.getModel().isArmed());
            arrowButton.getModel().setEnabled(mainButton.getModel().isEnabled());
            if(mainButton.getModel().isEnabled() &&
               (mainButton.getModel().isSelected() || mainButton.getModel().isArmed())) {
               mainButton.getModel().setRollover(true);
            }
            // main button disabled
            else if(!mainButton.getModel().isEnabled()) {
               // clear rollover on both buttons; the models ignore rollover
               // changes while disabled, so enable them briefly
               mainButton.getModel().setEnabled(true);
               mainButton.getModel().setRollover(false);
               mainButton.getModel().setEnabled(false);
               arrowButton.getModel().setEnabled(true);
               arrowButton.getModel().setRollover(false);
               arrowButton.getModel().setEnabled(false);
            }
            // Copied last so the arrow ends with the main button's final rollover, including the
            // state cleared when disabled.
            arrowButton.getModel().setRollover(mainButton.getModel().isRollover());
         }
         else if(o == arrowButton) {
            // Changes to the arrow pass only enabled and rollover back to the main button.
            mainButton.getModel().setEnabled(arrowButton.getModel().isEnabled());
            mainButton.getModel().setRollover(arrowButton.getModel().isRollover());
         }

         // Turn on the listening again
         mainButton.addChangeListener(this);
         arrowButton.addChangeListener(this);

      }
   }

   public void popupMenuCanceled(PopupMenuEvent e) {
   }

   public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
   }

   public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      // turn off selection and armed
      arrowButton.setSelected(false);
      arrowButton.getModel().setArmed(false);
      mainButton.getModel().setArmed(false);
      if(!mainButton.getModel().isPressed() && !arrowButton.getModel().isPressed()) {
      }
   }

   /**
    * Reports rollover as true while its delegate, the arrow toggle model, is selected, so the main
    * button stays highlighted while the popup is open.
    */
   private class MainButtonModel extends DefaultButtonModel {

      ButtonModel delegate = null;

      public MainButtonModel() {
      }

      public void setDelegate(ButtonModel delegate) {
         this.delegate = delegate;
      }

      public boolean isRollover() {
         if(delegate != null) {
            if(delegate.isSelected()) {
               return true;
            }
         }
         return super.isRollover();
      }
   }

   /**
    * Reports pressed whenever its delegate, the main button's model, is pressed, so pressing the
    * main button draws the arrow pressed too.
    */
   private class ArrowToggleModel extends JToggleButton.ToggleButtonModel {
      ButtonModel delegate = null;
      public ArrowToggleModel() {
      }
      public void setDelegate(ButtonModel delegate) {
         this.delegate = delegate;
      }
      public boolean isPressed() {
         if(delegate != null) {
            if(delegate.isPressed()) {
               return true;
            }
         }
         return super.isPressed();
      }
   }

}
