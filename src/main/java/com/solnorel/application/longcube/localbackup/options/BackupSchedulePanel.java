/*
 * Options page where the user turns automatic backup on or off, ticks the weekdays to back up on,
 * and either lets the start time be picked automatically or chooses one from a list of time
 * labels. load copies the stored schedule settings into the controls. isInputValid refuses
 * automatic mode with no day ticked. apply writes every control back, schedules the next backup
 * and saves the backup view's path info. Two item listeners call back into the panel so that the
 * day boxes, start-time radios and time combo are enabled only when they apply.
 */
package com.solnorel.application.longcube.localbackup.options;

import com.solnorel.application.longcube.localbackup.ControlCenterFrame;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.localbackup.TimeLabels;
import com.solnorel.application.longcube.localbackup.UsbKeyBackupPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

public class BackupSchedulePanel
    extends OptionsPage {
  BorderLayout mainLayout = new BorderLayout();
  BorderLayout scheduleLayout = new BorderLayout();
  JPanel autoPanel = new JPanel();
  JPanel schedulePanel = new JPanel();
  Border topBorder = BorderFactory.createEmptyBorder(0, 0, 0,
      0);
  BorderLayout schedulePanelLayout = new BorderLayout();
  /**
   * Makes the automatic and manual radios mutually exclusive, so one click selects one radio and
   * deselects the other, and each of them fires an item event.
   */
  ButtonGroup modeGroup = new ButtonGroup();
  /**
   * Deselecting fixedStartTimeRadio through this group is what reaches StartTimeItemListener and
   * disables the time combo.
   */
  ButtonGroup startTimeGroup = new ButtonGroup();
  JRadioButton autoScheduleRadio = new JRadioButton();
  JRadioButton manualScheduleRadio = new JRadioButton();
  JPanel daysPanel = new JPanel();
  BorderLayout daysPanelLayout = new BorderLayout();
  BorderLayout timePanelLayout = new BorderLayout();
  JPanel dayGridPanel = new JPanel();
  JPanel startTimePanel = new JPanel();
  JPanel startTimeRowPanel = new JPanel();
  /**
   * Indents the day and start-time controls 30 pixels from the left and leaves 10 pixels below
   * them, so they sit visually under the mode radios.
   */
  Border daysPanelBorder = BorderFactory.createEmptyBorder(0, 30,
      10, 0);
  GridLayout dayGridLayout = new GridLayout();
  JCheckBox mondayCheckBox = new JCheckBox();
  JCheckBox tuesdayCheckBox = new JCheckBox();
  JCheckBox wednesdayCheckBox = new JCheckBox();
  JCheckBox thursdayCheckBox = new JCheckBox();
  JCheckBox fridayCheckBox = new JCheckBox();
  JCheckBox saturdayCheckBox = new JCheckBox();
  JCheckBox sundayCheckBox = new JCheckBox();
  FlowLayout startTimeRowLayout = new FlowLayout();
  JRadioButton autoStartTimeRadio = new JRadioButton();
  JRadioButton fixedStartTimeRadio = new JRadioButton();
  Border schedulePanelBorder = BorderFactory.createEmptyBorder(0, 0, 0,
      0);
  JPanel autoModePanel = new JPanel();
  JPanel manualModePanel = new JPanel();
  FlowLayout autoModeLayout = new FlowLayout();
  FlowLayout manualModeLayout = new FlowLayout();
  /**
   * Holds one entry per time label; its selected index, not the label text, is what gets stored as
   * schedule.timeindex.
   */
  JComboBox startTimeCombo = new JComboBox();

  /**
   * Constructor for the BackupSchedulePanel
   */
  public BackupSchedulePanel() {
    // Layout failures are only printed, so construction still completes with whatever part of the
    // panel was built.
    try {
      buildLayout();

    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void buildLayout() throws Exception {
    this.setLayout(mainLayout);
    this.add(autoPanel, BorderLayout.NORTH);
    setOpaque(false);
    autoPanel.setLayout(scheduleLayout);
    autoPanel.setOpaque(false);
    autoPanel.setBorder(topBorder);
    scheduleLayout.setHgap(10);
    scheduleLayout.setVgap(10);
    schedulePanel.setLayout(schedulePanelLayout);
    schedulePanel.setOpaque(false);
    // Selected before the listener is attached a few lines below, so no toggle callback runs
    // during construction; the real state comes from load at the end.
    autoScheduleRadio.setSelected(true);
    autoScheduleRadio.setText(
        LocalizedStrings.localize("Back_up_automatically"));
    autoScheduleRadio.setOpaque(false);
    autoScheduleRadio.addItemListener(new AutoScheduleItemListener(this));
    manualScheduleRadio.setText(LocalizedStrings.localize("Do_not_back_up_automatically"));
    manualScheduleRadio.setOpaque(false);
    schedulePanel.setBorder(schedulePanelBorder);
    autoModePanel.setLayout(autoModeLayout);
    autoModePanel.setOpaque(false);
    autoModeLayout.setAlignment(FlowLayout.LEFT);
    autoModeLayout.setVgap(0);
    autoModeLayout.setHgap(0);
    manualModePanel.setLayout(manualModeLayout);
    manualModePanel.setOpaque(false);
    manualModeLayout.setAlignment(FlowLayout.LEFT);
    manualModeLayout.setVgap(0);
    manualModeLayout.setHgap(0);
    // Shows up to 12 time entries before the drop-down list needs to scroll.
    startTimeCombo.setMaximumRowCount(12);
    modeGroup.add(autoScheduleRadio);
    modeGroup.add(manualScheduleRadio);
    daysPanel.setBorder(daysPanelBorder);
    daysPanel.setLayout(daysPanelLayout);
    daysPanel.setOpaque(false);
    dayGridPanel.setLayout(dayGridLayout);
    dayGridPanel.setOpaque(false);
    dayGridLayout.setColumns(2);
    dayGridLayout.setHgap(0);
    // Five rows by two columns; cells fill row by row, so the add order below puts Monday to
    // Friday in the left column and Saturday and Sunday in the right one.
    dayGridLayout.setRows(5);
    dayGridLayout.setVgap(0);
    mondayCheckBox.setText(LocalizedStrings.localize("Monday"));
    mondayCheckBox.setOpaque(false);
    tuesdayCheckBox.setText(LocalizedStrings.localize("Tuesday"));
    tuesdayCheckBox.setOpaque(false);
    wednesdayCheckBox.setText(LocalizedStrings.localize("Wednesday"));
    wednesdayCheckBox.setOpaque(false);
    thursdayCheckBox.setText(LocalizedStrings.localize("Thursday"));
    thursdayCheckBox.setOpaque(false);
    fridayCheckBox.setText(LocalizedStrings.localize("Friday"));
    fridayCheckBox.setOpaque(false);
    saturdayCheckBox.setText(LocalizedStrings.localize("Saturday"));
    saturdayCheckBox.setOpaque(false);
    sundayCheckBox.setText(LocalizedStrings.localize("Sunday"));
    sundayCheckBox.setOpaque(false);
    startTimeRowLayout.setAlignment(FlowLayout.LEFT);
    startTimeRowLayout.setVgap(0);
    startTimeRowLayout.setHgap(0);
    startTimeRowPanel.setLayout(startTimeRowLayout);
    startTimeRowPanel.setOpaque(false);
    autoStartTimeRadio.setText(
        LocalizedStrings.localize("Automatically_select_start_time"));
    autoStartTimeRadio.setOpaque(false);
    fixedStartTimeRadio.setText(LocalizedStrings.localize("start_time"));
    fixedStartTimeRadio.setOpaque(false);
    fixedStartTimeRadio.addItemListener(new StartTimeItemListener(this));
    autoPanel.add(schedulePanel, BorderLayout.CENTER);
    schedulePanel.add(daysPanel, java.awt.BorderLayout.CENTER);
    daysPanel.add(dayGridPanel, java.awt.BorderLayout.CENTER);
    dayGridPanel.add(mondayCheckBox);
    dayGridPanel.add(saturdayCheckBox);
    dayGridPanel.add(tuesdayCheckBox);
    dayGridPanel.add(sundayCheckBox);
    dayGridPanel.add(wednesdayCheckBox);
    // Empty labels fill the three right-hand cells under Sunday so that each weekday lands in its
    // intended column.
    dayGridPanel.add(new JLabel());
    dayGridPanel.add(thursdayCheckBox);
    dayGridPanel.add(new JLabel());
    dayGridPanel.add(fridayCheckBox);
    dayGridPanel.add(new JLabel());
    // set auto start time combo
    startTimeGroup.add(autoStartTimeRadio);
    startTimeGroup.add(fixedStartTimeRadio);
    startTimePanel.setLayout(timePanelLayout);
    startTimePanel.setOpaque(false);
    daysPanel.add(startTimePanel, java.awt.BorderLayout.SOUTH);
    startTimePanel.add(autoStartTimeRadio, java.awt.BorderLayout.NORTH);
    startTimePanel.add(startTimeRowPanel, java.awt.BorderLayout.CENTER);
    startTimeRowPanel.add(fixedStartTimeRadio);
    startTimeRowPanel.add(startTimeCombo);
    // Labels are added in array order, so combo index j matches label j; stored indexes stay
    // meaningful only while the label array keeps the same order.
    for (int j = 0; j < TimeLabels.halfHourTimeLabels.length; ++j)
      startTimeCombo.
          addItem(TimeLabels.halfHourTimeLabels[j]);
    // Right align the items in the list from now on.
    ListCellRenderer renderer = startTimeCombo.
        getRenderer();
    // The default Swing combo renderer is a JLabel, but a look and feel may supply another
    // renderer, so the alignment is changed only when the cast is valid.
    if (renderer instanceof JLabel)
      ((JLabel) renderer).setHorizontalAlignment(JLabel.RIGHT);

    // add auto/manual schedule mode panels
    autoModePanel.add(autoScheduleRadio);
    manualModePanel.add(manualScheduleRadio);
    schedulePanel.add(autoModePanel, java.awt.BorderLayout.NORTH);
    schedulePanel.add(manualModePanel, java.awt.BorderLayout.SOUTH);
    // Runs after both listeners are attached, so selections made by load fire them. With
    // autoschedule false, selecting the manual radio deselects the automatic one, and the day
    // boxes and start-time controls are disabled. With it true, the automatic radio is already
    // selected, no event fires, and the controls keep their default enabled state.
    load();
  }

  /**
   * Gets the title attribute of the BackupSchedulePanel object
   *
   * @return The title value
   */
  @Override
  public String getTitle() {
    return LocalizedStrings.localize("Set_backup_schedule");
  }

  @Override
  public void onShow() {
  }

  @Override
  public void load() {
    if (LocalBackupMain.getBooleanValue("schedule.autoschedule"))
      autoScheduleRadio.setSelected(true);
    else
    	manualScheduleRadio.setSelected(true);
    mondayCheckBox.setSelected(LocalBackupMain.getBooleanValue("schedule.monday"));
    tuesdayCheckBox.setSelected(LocalBackupMain.getBooleanValue("schedule.tuesday"));
    wednesdayCheckBox.setSelected(LocalBackupMain.getBooleanValue("schedule.wednesday"));
    thursdayCheckBox.setSelected(LocalBackupMain.getBooleanValue("schedule.thursday"));
    fridayCheckBox.setSelected(LocalBackupMain.getBooleanValue("schedule.friday"));
    saturdayCheckBox.setSelected(LocalBackupMain.getBooleanValue("schedule.saturday"));
    sundayCheckBox.setSelected(LocalBackupMain.getBooleanValue("schedule.sunday"));
    // The combo's enabled state is also set directly here, because selecting a radio that is
    // already selected fires no item event.
    if (LocalBackupMain.getBooleanValue("schedule.auto_start_time")) {
      autoStartTimeRadio.setSelected(true);
      startTimeCombo.setEnabled(false);
    }
    else {
      fixedStartTimeRadio.setSelected(true);
      startTimeCombo.setEnabled(true);
    }
    // Fallback index used when reading the stored value throws NumberFormatException.
    int timeIndex = 24;
    try {
      timeIndex = LocalBackupMain.getIntValue("schedule.timeindex");
    }
    catch (NumberFormatException e) {}
    // JComboBox throws IllegalArgumentException for an index below -1 or at or past the item
    // count, so the stored index must fit the label list.
    startTimeCombo.setSelectedIndex(timeIndex);
  }

  /**
   * OnPageFinished event
   *
   * @return returns true if the planel can accept
   *         the onPageFinished event,
   *         return false if the onPageFinished event
   *         should be cancelled
   */
  @Override
  public boolean isInputValid() {
    // Only automatic mode needs a day; manual mode passes even with every box clear. For example,
    // automatic selected with all seven boxes unticked shows the error dialog and returns false.
    if (autoScheduleRadio.isSelected() &&
        !mondayCheckBox.isSelected() &&
        !tuesdayCheckBox.isSelected() &&
        !wednesdayCheckBox.isSelected() &&
        !thursdayCheckBox.isSelected() &&
        !fridayCheckBox.isSelected() &&
        !saturdayCheckBox.isSelected() &&
        !sundayCheckBox.isSelected()) {
      JOptionPane.showMessageDialog(this,
    		  LocalizedStrings.localize("At_least_one_day_must_be_selected_to_run_automatic_backup_"),
      		  LocalizedStrings.localize("error"),
          JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  @Override
  public boolean apply() {
    // Every day and start-time value is written even in manual mode, so the ticks survive
    // switching automatic backup off and on again.
    LocalBackupMain.setBooleanValue("schedule.autoschedule",autoScheduleRadio.
                                isSelected());
    LocalBackupMain.setBooleanValue("schedule.sunday", sundayCheckBox.isSelected());
    LocalBackupMain.setBooleanValue("schedule.monday", mondayCheckBox.isSelected());
    LocalBackupMain.setBooleanValue("schedule.tuesday", tuesdayCheckBox.isSelected());
    LocalBackupMain.setBooleanValue("schedule.wednesday", wednesdayCheckBox.isSelected());
    LocalBackupMain.setBooleanValue("schedule.thursday", thursdayCheckBox.isSelected());
    LocalBackupMain.setBooleanValue("schedule.friday", fridayCheckBox.isSelected());
    LocalBackupMain.setBooleanValue("schedule.saturday", saturdayCheckBox.isSelected());
    LocalBackupMain.setBooleanValue("schedule.auto_start_time",autoStartTimeRadio.
                                   isSelected());
    LocalBackupMain.setIntValue("schedule.timeindex",startTimeCombo.
                                   getSelectedIndex());
    // schedule next backup
    LocalBackupMain.scheduleNextBackup();

    // Reached only after every schedule value is stored and the next backup is scheduled. The main
    // window may be absent, so both it and its backup view are null-checked before the path info
    // is saved.
    ControlCenterFrame mainFrame = LocalBackupMain.
    	getMainWindowOptions(false, false);
    if (mainFrame != null) {
		UsbKeyBackupPanel backupPanel = mainFrame.getBackupView();
		if (backupPanel != null)
			backupPanel.savePathInfo();
	}

    // Always accepts; rejection happens only in isInputValid.
    return true;
  }

  /**
   * Reads the radio state instead of the event, so it behaves the same for both the SELECTED and
   * DESELECTED events that one click fires through the group.
   */
  public void onAutoScheduleToggled(ItemEvent e) {
    boolean enabled = autoScheduleRadio.isSelected();
    mondayCheckBox.setEnabled(enabled);
    tuesdayCheckBox.setEnabled(enabled);
    wednesdayCheckBox.setEnabled(enabled);
    thursdayCheckBox.setEnabled(enabled);
    fridayCheckBox.setEnabled(enabled);
    saturdayCheckBox.setEnabled(enabled);
    sundayCheckBox.setEnabled(enabled);
    // The combo is usable only with automatic backup on and a fixed start time. For example,
    // automatic on with an automatic start time leaves it disabled.
    if (enabled && fixedStartTimeRadio.isSelected())
      startTimeCombo.setEnabled(true);
    else
      startTimeCombo.setEnabled(false);
    // The start-time radios follow the mode, so in manual mode neither the days nor the time can
    // be edited.
    autoStartTimeRadio.setEnabled(enabled);
    fixedStartTimeRadio.setEnabled(enabled);
  }

  /**
   * Registered only on the fixed start-time radio. Choosing the automatic start time deselects
   * that radio through the group, which lands here and disables the combo.
   */
  public void onStartTimeToggled(ItemEvent e) {
    // the time combo is only used for a fixed start time
    boolean enabled = fixedStartTimeRadio.isSelected();
    startTimeCombo.setEnabled(enabled);
  }

}
