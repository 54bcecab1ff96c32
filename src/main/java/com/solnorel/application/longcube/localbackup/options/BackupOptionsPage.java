/*
 * Builds the backup settings page and copies its values to and from the stored settings. The page
 * has two rows, each a checkbox paired with an interval combo box offering Always, Weekly or
 * Monthly. It also has a 0–4 slider between two labels. The constructor builds the widgets and
 * then calls load, so the page starts out showing the stored values. Checkbox listeners enable
 * each combo only while its checkbox is ticked. apply maps combo indexes back to the strings
 * "ALWAYS", "WEEKLY" and "MONTHLY" and writes every value back.
 */
package com.solnorel.application.longcube.localbackup.options;

import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.ui.UiColors;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.Border;

public class BackupOptionsPage extends OptionsPage {
    BorderLayout mainLayout = new BorderLayout();
    JPanel containerPanel = new JPanel();
    GridLayout spareGridLayout = new GridLayout();
    BorderLayout containerLayout = new BorderLayout();

    JPanel optionsPanel = new JPanel();
    GridLayout optionsLayout = new GridLayout();
    JCheckBox deleteCheckBox = new JCheckBox();
    JPanel sleepPanel = new JPanel();
    FlowLayout sleepLayout = new FlowLayout();
    JLabel fastBackupLabel = new JLabel();
    /**
     * The slider runs from 0 to 4 and starts at 2; load falls back to the same 2 when no valid
     * stored value exists.
     */
    JSlider sleepSlider = new JSlider(JSlider.HORIZONTAL, 0, 4, 2);
    JLabel fastComputerLabel = new JLabel();
    Border noBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
    JCheckBox diagnosticsCheckBox = new JCheckBox();
    JLabel actionNoteLabel = new JLabel();
    JPanel deletePanel = new JPanel();
    FlowLayout deleteLayout = new FlowLayout();
    JPanel diagnosticsPanel = new JPanel();
    FlowLayout diagnosticsLayout = new FlowLayout();
    /**
     * Items are added in the order Always, Weekly, Monthly, which gives indexes 0, 1 and 2; load
     * and apply both rely on that order.
     */
    JComboBox deleteIntervalBox = new JComboBox();
    JComboBox diagnosticsIntervalBox = new JComboBox();

    public BackupOptionsPage() {
        // If buildUi throws, the stack trace is printed and construction still succeeds, which can
        // leave a partly built page.
        try {
            buildUi();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The container sits at the top of the page, with the two option rows in its centre and the
     * slider row below them; load runs last.
     */
    private void buildUi() throws Exception {
        this.setLayout(mainLayout);
        this.setOpaque(false);
        containerPanel.setLayout(containerLayout);
        containerPanel.setOpaque(false);
        optionsPanel.setLayout(optionsLayout);
        optionsPanel.setOpaque(false);
        // One column of two rows: the delete row first, then the diagnostics row.
        optionsLayout.setColumns(1);
        optionsLayout.setHgap(0);
        optionsLayout.setRows(2);
        optionsLayout.setVgap(5);

        deleteCheckBox.setText(LocalizedStrings.localize("Delete_files_not_selected_for_backup_from_the_backup_storage"));
        deleteCheckBox.setOpaque(false);
        // The listener forwards to onDeleteToggled, which keeps the interval combo's enabled state
        // matched to this checkbox.
        deleteCheckBox.addItemListener(new DeleteCheckListener(this));
        deleteIntervalBox.addItem(LocalizedStrings.localize("Always"));
        deleteIntervalBox.addItem(LocalizedStrings.localize("Weekly"));
        deleteIntervalBox.addItem(LocalizedStrings.localize("Monthly"));

        containerLayout.setHgap(20);
        containerLayout.setVgap(20);
        sleepPanel.setLayout(sleepLayout);
        sleepPanel.setOpaque(false);
        sleepLayout.setAlignment(FlowLayout.LEFT);
        sleepLayout.setVgap(0);
        sleepLayout.setHgap(0);
        sleepPanel.setBorder(noBorder);
        fastComputerLabel.setText(LocalizedStrings.localize("fast_computer"));
        fastBackupLabel.setText(LocalizedStrings.localize("fast_backup"));
        diagnosticsCheckBox.setText(LocalizedStrings.localize("Run_diagnostics_tool"));
        diagnosticsCheckBox.setOpaque(false);
        diagnosticsCheckBox.addItemListener(new DiagnosticsCheckListener(this));
        diagnosticsIntervalBox.addItem(LocalizedStrings.localize("Always"));
        diagnosticsIntervalBox.addItem(LocalizedStrings.localize("Weekly"));
        diagnosticsIntervalBox.addItem(LocalizedStrings.localize("Monthly"));
        deletePanel.setLayout(deleteLayout);
        deletePanel.setOpaque(false);
        deleteLayout.setAlignment(FlowLayout.LEFT);
        deleteLayout.setVgap(0);
        deleteLayout.setHgap(0);
        diagnosticsPanel.setLayout(diagnosticsLayout);
        diagnosticsPanel.setOpaque(false);
        diagnosticsLayout.setAlignment(FlowLayout.LEFT);
        diagnosticsLayout.setVgap(0);
        diagnosticsLayout.setHgap(0);

        this.add(containerPanel, BorderLayout.NORTH);
        optionsPanel.add(deletePanel, null);
        deletePanel.add(deleteCheckBox, null);
        deletePanel.add(deleteIntervalBox, null);
        optionsPanel.add(diagnosticsPanel, null);
        diagnosticsPanel.add(diagnosticsCheckBox, null);
        diagnosticsPanel.add(diagnosticsIntervalBox, null);
        // The note label is added to the diagnostics row after its combo, so it flows to the right
        // of the interval choice.
        actionNoteLabel.setForeground(UiColors.noteColor);
        actionNoteLabel.setText(LocalizedStrings.localize("_This_action_includes_restore_simulation_and_backup_record_checking_"));
        diagnosticsPanel.add(actionNoteLabel, null);
        containerPanel.add(sleepPanel, BorderLayout.SOUTH);
        sleepPanel.add(fastComputerLabel, null);
        sleepSlider.setPreferredSize(new Dimension(80, 24));
        sleepSlider.setOpaque(false);
        sleepPanel.add(sleepSlider, null);
        sleepPanel.add(fastBackupLabel, null);
        containerPanel.add(optionsPanel, BorderLayout.CENTER);

        // load must run after the combos are filled, because setSelectedIndex on an empty
        // JComboBox throws IllegalArgumentException for index 2.
        load();
    }

    public String getTitle() {
        return LocalizedStrings.localize("backup");
    }

    public void load() {
        boolean deleteMissing = LocalBackupMain.getBooleanValue(
            "backup.delete_files_not_in_backup_set_from_destination");
        String deleteInterval = LocalBackupMain.getStringValue(
            "backup.delete_files_not_in_backup_set_from_destination.interval");

        boolean runDiagnostics = LocalBackupMain.getBooleanValue(
            "backup.diagnostics.enabled");
        String runDiagnosticsInterval = LocalBackupMain.getStringValue(
            "backup.diagnostics.interval");

        deleteCheckBox.setSelected(deleteMissing);
        // The combo is enabled only when the option is on, the same rule onDeleteToggled applies
        // later.
        deleteIntervalBox.setEnabled(deleteMissing);

        // Constant-first equals makes a null setting safe; null or any unrecognised text, such as
        // "weekly" in lower case, falls to the else branch and selects Monthly.
        if("ALWAYS".equals(deleteInterval)) {
            deleteIntervalBox.setSelectedIndex(0);
        }
        else if("WEEKLY".equals(deleteInterval)) {
            deleteIntervalBox.setSelectedIndex(1);
        }
        else if("MONTHLY".equals(deleteInterval)) {
            deleteIntervalBox.setSelectedIndex(2);
        }
        else {
            deleteIntervalBox.setSelectedIndex(2);
	}

        diagnosticsCheckBox.setSelected(runDiagnostics);
        diagnosticsIntervalBox.setEnabled(runDiagnostics);

        if("ALWAYS".equals(runDiagnosticsInterval)) {
            diagnosticsIntervalBox.setSelectedIndex(0);
        }
        else if("WEEKLY".equals(runDiagnosticsInterval)) {
            diagnosticsIntervalBox.setSelectedIndex(1);
        }
        else if("MONTHLY".equals(runDiagnosticsInterval)) {
            diagnosticsIntervalBox.setSelectedIndex(2);
        }
        else {
            diagnosticsIntervalBox.setSelectedIndex(2);
	}

      // Defaults to 2 when the stored value cannot be parsed as a number; only
      // NumberFormatException is caught here.
      int mouseDetectorSleepIndex = 2;
      try {
	mouseDetectorSleepIndex = LocalBackupMain.getIntValue("backup.mouse_detector.sleep_time_index");
      }catch(NumberFormatException e) {
      }

      // Values outside the slider's 0–4 range are replaced by 2, so a stored 7 shows the middle
      // position.
      if(mouseDetectorSleepIndex >= 0 && mouseDetectorSleepIndex <= 4)
	sleepSlider.setValue(mouseDetectorSleepIndex);
      else
	sleepSlider.setValue(2);

    }

    public void onShow() {
    }

    /**
     * Every widget can hold only a legal value, so the page never blocks navigation.
     */
    public boolean isInputValid() {
        return true;
    }

    /**
     * Writes all five settings regardless of which combos are enabled, so an interval chosen
     * earlier is kept when its checkbox is off; always reports success.
     */
    public boolean apply() {
        String deleteInterval = null;
        String runDiagnosticsInterval = null;

	LocalBackupMain.setBooleanValue(
            "backup.delete_files_not_in_backup_set_from_destination",
					deleteCheckBox.isSelected());

        // Index 0 gives ALWAYS and 1 gives WEEKLY; any other index, including -1 when nothing is
        // selected, is stored as MONTHLY.
        switch(deleteIntervalBox.getSelectedIndex()) {
            case 0:
                deleteInterval = "ALWAYS";
                break;
            case 1:
                deleteInterval = "WEEKLY";
                break;
            default:
                deleteInterval = "MONTHLY";
	}

        LocalBackupMain.setStringValue(
            "backup.delete_files_not_in_backup_set_from_destination.interval",
            deleteInterval);

		LocalBackupMain.setBooleanValue("backup.diagnostics.enabled",
			diagnosticsCheckBox.isSelected());

        switch(diagnosticsIntervalBox.getSelectedIndex()) {
            case 0:
                runDiagnosticsInterval = "ALWAYS";
                break;
            case 1:
                runDiagnosticsInterval = "WEEKLY";
                break;
            default:
                runDiagnosticsInterval = "MONTHLY";
	}

        LocalBackupMain.setStringValue("backup.diagnostics.interval",
				       runDiagnosticsInterval);

	// Stores the slider position itself, 0 to 4, not a derived time.
	LocalBackupMain.setIntValue("backup.mouse_detector.sleep_time_index", sleepSlider.getValue());
        return true;
    }

    /**
     * Reads the checkbox's current state rather than the event, so the combo follows whatever the
     * box shows now.
     */
    public void onDeleteToggled(ItemEvent e) {
        deleteIntervalBox.setEnabled(deleteCheckBox.isSelected());
    }

    public void onDiagnosticsToggled(ItemEvent e) {
        diagnosticsIntervalBox.setEnabled(diagnosticsCheckBox.isSelected());
    }
}
