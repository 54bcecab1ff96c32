/*
 * Builds the General options page, which holds one setting: how many records the backup history
 * keeps. load reads the integer stored under log.num_max_entries into a text field, and
 * isInputValid accepts only a positive whole number. apply writes the value back and passes it to
 * the live history log when one is returned. The layout stacks a heading with a horizontal
 * separator above an indented number row.
 */
package com.solnorel.application.longcube.localbackup.options;

import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.localbackup.log.BackupLogStore;
import com.solnorel.ui.SpacedLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class HistoryLimitPanel extends OptionsPage
{
  BorderLayout rootLayout = new BorderLayout();
  JPanel northPanel = new JPanel();
  SpacedLayout northLayout = new SpacedLayout(10);
  JPanel contentPanel = new JPanel();
  BorderLayout contentLayout = new BorderLayout();
  JPanel limitPanel = new JPanel();
  JPanel historyPanel = new JPanel();
  BorderLayout historyLayout = new BorderLayout();
  JLabel historyLabel = new JLabel();
  JPanel separatorPanel = new JPanel();
  BorderLayout separatorLayout = new BorderLayout();
  /**
   * The 7-pixel top inset moves the separator down within the heading row.
   */
  Border separatorBorder = BorderFactory.createEmptyBorder(7, 0, 0, 0);
  FlowLayout limitLayout = new FlowLayout();
  /**
   * The 21-pixel left inset indents the number row beneath the heading.
   */
  Border limitBorder = BorderFactory.createEmptyBorder(0, 21, 0, 0);
  JLabel limitLabel = new JLabel();
  JTextField limitField = new JTextField();

  public HistoryLimitPanel() { try { buildUi(); }
    catch (Exception e) {
      e.printStackTrace();
    } }
  private void buildUi() throws Exception {
    this.setLayout(rootLayout);
    this.setOpaque(false);
    this.northPanel.setLayout(northLayout);
    this.northPanel.setOpaque(false);
    this.contentPanel.setLayout(contentLayout);
    this.contentPanel.setOpaque(false);
    this.historyLayout.setHgap(3);
    this.historyLayout.setVgap(3);
    this.limitPanel.setLayout(limitLayout);
    this.limitPanel.setOpaque(false);
    this.limitPanel.setBorder(limitBorder);
    this.limitLabel.setText(LocalizedStrings.localize("Number_of_records_to_keep_in_history_colon_"));
    this.limitLayout.setAlignment(FlowLayout.LEFT);
    // This 30 is overwritten by load, which the constructor calls as its last step.
    this.limitField.setText("30");
    this.limitField.setColumns(5);
    this.contentLayout.setHgap(5);
    this.contentLayout.setVgap(5);
    this.historyPanel.setLayout(historyLayout);
    this.historyPanel.setOpaque(false);
    this.historyLabel.setText(LocalizedStrings.localize("history"));
    this.separatorPanel.setLayout(separatorLayout);
    this.separatorPanel.setOpaque(false);
    this.separatorPanel.setBorder(separatorBorder);
    this.separatorPanel.add(new JSeparator(0), BorderLayout.CENTER);

    this.add(this.northPanel, BorderLayout.NORTH);
    this.northPanel.add(this.contentPanel);
    this.contentPanel.add(this.limitPanel, BorderLayout.CENTER);
    this.limitPanel.add(this.limitLabel);
    this.limitPanel.add(this.limitField);
    this.contentPanel.add(this.historyPanel, BorderLayout.NORTH);
    this.historyPanel.add(this.historyLabel, BorderLayout.WEST);
    this.historyPanel.add(this.separatorPanel, BorderLayout.CENTER);
    this.load();
  }
  @Override
  public String getTitle() {
    return LocalizedStrings.localize("General");
  }
  @Override
  public void load() {
    // Starts from 30. If getIntValue throws NumberFormatException for the stored value, 30 is
    // written back to the setting and shown in the field.
    int maxEntries = 30;
    try {
      maxEntries = LocalBackupMain.getIntValue("log.num_max_entries");
    }
    catch (NumberFormatException nfe) {
      LocalBackupMain.setIntValue("log.num_max_entries", maxEntries);
    }
    this.limitField.setText(Integer.toString(maxEntries));
  }
  @Override
  public void onShow() {
  }
  @Override
  public boolean isInputValid() {
    // Non-numbers such as "abc" or "2.5" fail the parse. "0" and "-3" parse but fail the range
    // check, and "50" passes. Both failures show the same error and refocus the field.
    int value = 0;
    try
    {
      value = Integer.parseInt(this.limitField.getText());
    }
    catch (NumberFormatException nfe)
    {
      JOptionPane.showMessageDialog(this, 
        LocalizedStrings.localize("Invalid_number_of_records_in_history_"), 
        LocalizedStrings.localize("error"), 0);
      this.limitField.requestFocus();
      return false;
    }
    if (value <= 0)
    {
      JOptionPane.showMessageDialog(this, 
        LocalizedStrings.localize("Invalid_number_of_records_in_history_"), 
        LocalizedStrings.localize("error"), 0);
      this.limitField.requestFocus();
      return false;
    }

    return true;
  }
  @Override
  public boolean apply() {
    // Repeats only the parse check, and a value of 0 or below would be stored as is. The range
    // check lives only in isInputValid, which must run first.
    int value = 0;
    try
    {
      value = Integer.parseInt(this.limitField.getText());
    }
    catch (NumberFormatException nfe)
    {
      JOptionPane.showMessageDialog(this, 
        LocalizedStrings.localize("Invalid_number_of_records_in_history_"), 
        LocalizedStrings.localize("error"), 0);
      this.limitField.requestFocus();
      return false;
    }

    // The setting is saved first. When getHistoryLog returns null, only the stored setting
    // changes; otherwise the live log's limit is updated too.
    LocalBackupMain.setIntValue("log.num_max_entries", value);

    BackupLogStore historyLog = LocalBackupMain.getHistoryLog();

    if (historyLog != null) {
      historyLog.setMaxEntries(value);
    }
    return true;
  }
}
