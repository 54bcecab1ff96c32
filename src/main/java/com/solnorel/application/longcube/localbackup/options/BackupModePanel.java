/*
 * Builds a page with two radio buttons in one ButtonGroup and, below them, a license-agreement
 * checkbox with an HTML label. Each radio button's ItemListener calls back into onStartSelected or
 * onRestoreSelected, which set mode, and getMode exposes the choice. isInputValid blocks leaving
 * the page until the checkbox is ticked, while load and onShow do nothing and apply always
 * succeeds.
 */
package com.solnorel.application.longcube.localbackup.options;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.ui.HtmlPanel;
import com.solnorel.util.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

// Options page for choosing between a new backup and a restore, with the EULA confirmation.
public class BackupModePanel extends OptionsPage {
    /**
     * Values returned by getMode; mode starts at MODE_START to match startRadio being selected
     * when the layout is built.
     */
    public static int MODE_START = 0;
    public static int MODE_RESTORE = 1;

    private int mode = MODE_START;
    BorderLayout borderLayout = new BorderLayout();
    BorderLayout northLayout = new BorderLayout();
    JPanel northPanel = new JPanel();
    JPanel centerPanel = new JPanel();
    Border emptyBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
    GridLayout radioGridLayout = new GridLayout(2, 1);
    ButtonGroup modeGroup = new ButtonGroup();
    JRadioButton startRadio = new JRadioButton();
    JRadioButton restoreRadio = new JRadioButton();
    /**
     * Insets of 120 pixels above and 200 to the left push the radio buttons down and in from the
     * page's top-left corner.
     */
    Border centerBorder = BorderFactory.createEmptyBorder(120, 200, 0, 0);
    Border southBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
    JPanel startPanel = new JPanel();
    JPanel restorePanel = new JPanel();
    FlowLayout startLayout = new FlowLayout();
    FlowLayout restoreLayout = new FlowLayout();
    FlowLayout eulaLayout = new FlowLayout();
    JCheckBox eulaCheckBox = new JCheckBox();
    JPanel southPanel = new JPanel();
    HtmlPanel eulaLink = new HtmlPanel();

    public BackupModePanel() {
      // Layout errors are printed and swallowed, so a failure leaves a partly built page instead
      // of failing construction.
      try {
        buildLayout();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }

    private void buildLayout() throws Exception {
        this.setLayout(borderLayout);
        this.add(northPanel, BorderLayout.NORTH);
        
        /* northPanel */
        this.setOpaque(false);
        northPanel.setLayout(northLayout);
        northPanel.setOpaque(false);
        northPanel.setBorder(emptyBorder);
        northLayout.setHgap(10);
        northLayout.setVgap(10);
        radioGridLayout.setHgap(10);
        radioGridLayout.setVgap(10);
        centerPanel.setLayout(radioGridLayout);
        centerPanel.setOpaque(false);
        // startRadio is selected before its listener is added, so no item event fires for this
        // initial state and mode keeps its field default.
        startRadio.setSelected(true);
        startRadio.setText(LocalizedStrings.localize("Start_a_new_backup"));
        startRadio.setOpaque(false);
        startRadio.addItemListener(new StartModeListener(this));
        restoreRadio.setText(LocalizedStrings.localize("Restore_from_previous_backup"));
        restoreRadio.setOpaque(false);
        restoreRadio.addItemListener(new RestoreModeListener(this));
        centerPanel.setBorder(centerBorder);
        startPanel.setLayout(startLayout);
        startPanel.setOpaque(false);
        startLayout.setAlignment(FlowLayout.LEFT);
        startLayout.setVgap(0);
        startLayout.setHgap(0);
        restorePanel.setLayout(restoreLayout);
        restorePanel.setOpaque(false);
        restoreLayout.setAlignment(FlowLayout.LEFT);
        restoreLayout.setVgap(0);
        restoreLayout.setHgap(0);
        // The ButtonGroup makes the two buttons exclusive, so choosing one deselects the other and
        // fires an item event on both.
        modeGroup.add(startRadio);
        modeGroup.add(restoreRadio);
        northPanel.add(centerPanel, BorderLayout.CENTER);
        // Each radio sits alone in a left-aligned FlowLayout panel with no gaps, so both line up
        // on the left of their grid row.
        startPanel.add(startRadio);
        restorePanel.add(restoreRadio);
        centerPanel.add(startPanel);
        centerPanel.add(restorePanel);
        
        /* southPanel */
        eulaLayout.setAlignment(FlowLayout.LEFT);
        eulaLayout.setVgap(0);
        eulaLayout.setHgap(0);
        southPanel.setLayout(eulaLayout);
        southPanel.setBorder(southBorder);
        southPanel.setOpaque(false);
        eulaCheckBox.setOpaque(false);
        // The checkbox starts ticked and has no text; the HTML panel beside it serves as its
        // label.
        eulaCheckBox.setSelected(true);
        eulaCheckBox.setText("");
        southPanel.add(eulaCheckBox);
        eulaLink.setHtml(LocalizedStrings.localize("I_have_read_and_agree_to_the_End_User_License_Agreement"));
        // The handler registered under "eula" opens the agreement page under AppConfig.PRODUCT_URL
        // in a browser when that link in the HTML is clicked.
        eulaLink.registerHandler("eula", new HtmlPanel.LinkHandler() {
            @Override
            public void performAction() {
              BrowserLauncher.openUrl(AppConfig.PRODUCT_URL + "tos.php");
            }
        });
        southPanel.add(eulaLink);
        this.add(southPanel, BorderLayout.SOUTH);
    }
    
    public int getMode() {
        return mode;
    }
    
    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void onShow() {
    }

    @Override
    public void load() {
    }
    
    @Override
    public boolean isInputValid() {
        // On failure a modal information dialog is shown and focus moves to the checkbox before
        // returning false.
        if (!eulaCheckBox.isSelected()) {
            // Warn and return false
            JOptionPane.showMessageDialog(
                    this, 
                    LocalizedStrings.localize("You_need_to_read_and_agree_to_the_End_User_License_Agreement_Then_check_the_checkbox_next_to_it_to_proceed_"), 
                    LocalizedStrings.localize("End_User_License_Agreement"),
                    JOptionPane.INFORMATION_MESSAGE);
            eulaCheckBox.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Nothing to store here: the choice stays in mode and is read through getMode.
     */
    @Override
    public boolean apply() {
        return true;
    }
    
    public void onStartSelected(ItemEvent itemEvent) {
        // Item events also arrive when this button is deselected; the isSelected check ignores
        // those, so only the newly chosen button sets mode.
        if (startRadio.isSelected()) {
            mode = MODE_START;
        }
    }

    public void onRestoreSelected(ItemEvent itemEvent) {
        // Same deselect filter as onStartSelected, for the restore choice.
        if (restoreRadio.isSelected()) {
            mode = MODE_RESTORE;
        }
    }
}
