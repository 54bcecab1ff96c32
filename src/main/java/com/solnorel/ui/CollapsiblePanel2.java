package com.solnorel.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * This is a collapsible panel.
 */
public class CollapsiblePanel2 extends JPanel {

   /**
    * getResource looks in img/ beside this class. A missing image makes ImageIcon throw while
    * fields initialise, before the constructor's try block.
    */
   ImageIcon moreIcon = new ImageIcon(CollapsiblePanel2.class.getResource("img/more.png"));
   ImageIcon lessIcon = new ImageIcon(CollapsiblePanel2.class.getResource("img/less.png"));

   // whether the body panel is currently displayed
   boolean expanded = true;

   BorderLayout rootLayout = new BorderLayout();
   JPanel headerPanel = new JPanel();
   JLabel titleLabel = new JLabel();
   BorderLayout headerLayout = new BorderLayout();
   JLabel toggleLabel = new JLabel();
   JPanel bodyPanel = new JPanel();
   BorderLayout bodyLayout = new BorderLayout();
   JPanel separatorPanel = new JPanel();
   Border outlineBorder = BorderFactory.createLineBorder(new Color(238,238,238), 1);
   Border headerBorder = BorderFactory.createEmptyBorder(2,6,2,6);
   JPanel contentPanel = new JPanel();
   BorderLayout contentLayout = new BorderLayout();
   Border contentBorder = BorderFactory.createEmptyBorder(3,6,3,6);

   /**
    * Constructs this panel with a default title and images.
    */
   public CollapsiblePanel2() {
      // Any failure in buildUi is only printed, so a partly built panel is still returned.
      try {
         buildUi();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }


   // ---------- private methods ----------------------------------------
   private void buildUi()
      throws Exception
   {
      this.setLayout(rootLayout);
      // Style 1 is Font.BOLD.
      titleLabel.setFont(new Font(Messages.getString("default_font_name"), 1, 11));
      titleLabel.setForeground(new Color(0, 51, 154));
      titleLabel.setText(Messages.getString("Title"));
      headerPanel.setLayout(headerLayout);
      bodyPanel.setLayout(bodyLayout);
      separatorPanel.setBackground(new Color(238,238,238));
      // NORTH stretches this to full width, giving a one-pixel line between header and content.
      separatorPanel.setPreferredSize(new Dimension(1,1));
      this.setBorder(outlineBorder);
      this.setOpaque(false);
      headerPanel.setBorder(headerBorder);
      headerPanel.setBackground(new Color(238,238,238));
      bodyPanel.setOpaque(false);
      toggleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      // Starts with the collapse icon because expanded starts true; icon and flag must change
      // together.
      toggleLabel.setIcon(lessIcon);
      toggleLabel.addMouseListener(new ToggleMouseListener(this));
      contentPanel.setLayout(contentLayout);
      contentPanel.setBorder(contentBorder);
      contentPanel.setOpaque(false);
      // The header is outside bodyPanel, so it stays visible while the body is hidden.
      this.add(headerPanel, BorderLayout.NORTH);
      headerPanel.add(titleLabel, BorderLayout.CENTER);
      headerPanel.add(toggleLabel, BorderLayout.EAST);
      this.add(bodyPanel, BorderLayout.CENTER);
      bodyPanel.add(separatorPanel, BorderLayout.NORTH);
      bodyPanel.add(contentPanel, BorderLayout.CENTER);
   }

   // ---------- public methods -----------------------------------------------
   /**
    * Sets the text displayed in the title bar.
    */
   public void setTitle(String title) {
      titleLabel.setText(title);
   }

   /**
    * Sets the icon displayed on the left hand side of the title bar.
    */
   public void setTitleIcon(Icon icon) {
      titleLabel.setIcon(icon);
   }

   /**
    * Sets the tool tip displayed in the title bar.
    */
   public void setTitleToolTip(String toolTip) {
      titleLabel.setToolTipText(toolTip);
   }

   /**
    * Adds the given panel as content of this panel.
    */
   public void addContent(JPanel cPanel) {
      // Each call uses CENTER, and BorderLayout lays out only the latest component there.
      contentPanel.add(cPanel, BorderLayout.CENTER);
   }

   /**
    * Handles mouse events on the toggle label.  If the left mouse button was used
    * this method will toggle the display of the body panel.
    */
   public void toggle(MouseEvent e) {
      // Only the left button toggles; the listener passes every button through.
      if (e.getButton() == MouseEvent.BUTTON1) {
         if (expanded) {
            toggleLabel.setIcon(moreIcon);
            expanded = false;
            bodyPanel.setVisible(false);
         }
         else {
            toggleLabel.setIcon(lessIcon);
            expanded = true;
            bodyPanel.setVisible(true);
         }
         // Lays this panel out again at once after the body's visibility changes.
         invalidate();
         validate();
      }
   }


}  //public class CollapsiblePanel2 extends JPanel {
