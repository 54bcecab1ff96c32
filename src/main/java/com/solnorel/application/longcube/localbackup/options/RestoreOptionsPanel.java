/*
 * Options page for restore behaviour. It holds a check box for showing a dialog when a restore
 * error occurs, and a five-step slider placed between a fast-computer label and a fast-restore
 * label. load copies the stored boolean and slider index into the controls, isInputValid always
 * accepts, and apply writes both values back as they are.
 */
package com.solnorel.application.longcube.localbackup.options;

import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.Border;

public class RestoreOptionsPanel extends OptionsPage {
  BorderLayout mainLayout = new BorderLayout();
  JPanel contentPanel = new JPanel();
  GridLayout placeholderGridLayout = new GridLayout();
  GridLayout checkboxGridLayout = new GridLayout();
  BorderLayout contentLayout = new BorderLayout();
  JPanel checkboxPanel = new JPanel();
  JCheckBox promptOnErrorCheckBox = new JCheckBox();
  JPanel fastRestorePanel = new JPanel();
  BorderLayout fastRestoreLayout = new BorderLayout();
  JPanel sliderPanel = new JPanel();
  FlowLayout sliderLayout = new FlowLayout();
  JLabel fastRestoreLabel = new JLabel();
  // 80 x 24
  JSlider sleepTimeSlider = new JSlider(JSlider.HORIZONTAL,0,4,2);
  JLabel fastComputerLabel = new JLabel();
  Border sliderPanelBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);

  /**
   * Constructor for the RestoreOptionsPanel
   */
  public RestoreOptionsPanel() {
    try {
      buildLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void buildLayout() throws Exception {
    this.setLayout(mainLayout);
    setOpaque(false);
    contentPanel.setLayout(contentLayout);
    contentPanel.setOpaque(false);
    checkboxPanel.setLayout(checkboxGridLayout);
    checkboxPanel.setOpaque(false);
    checkboxGridLayout.setColumns(1);
    checkboxGridLayout.setHgap(5);
    // One row and one column: the grid holds only the prompt-on-error check box.
    checkboxGridLayout.setRows(1);
    checkboxGridLayout.setVgap(5);
    promptOnErrorCheckBox.setText(
        LocalizedStrings.localize("Show_dialog_when_error_occurs_during_restore"));
    promptOnErrorCheckBox.setOpaque(false);
    contentLayout.setHgap(10);
    contentLayout.setVgap(10);
    fastRestorePanel.setLayout(fastRestoreLayout);
    fastRestorePanel.setOpaque(false);
    fastRestoreLayout.setHgap(10);
    fastRestoreLayout.setVgap(10);
    sliderPanel.setLayout(sliderLayout);
    sliderPanel.setOpaque(false);
    sliderLayout.setAlignment(FlowLayout.LEFT);
    sliderPanel.setBorder(sliderPanelBorder);
    fastComputerLabel.setText(LocalizedStrings.localize("fast_computer"));
    fastRestoreLabel.setText(LocalizedStrings.localize("Fast_restore"));
    add(contentPanel, BorderLayout.NORTH);
    contentPanel.add(checkboxPanel, java.awt.BorderLayout.WEST);
    checkboxPanel.add(promptOnErrorCheckBox);
    fastRestorePanel.add(sliderPanel, java.awt.BorderLayout.CENTER);
    // Labels sit on either side of the slider, so in a left-to-right layout its low end (0) is
    // next to the fast-computer label and its high end (4) is next to the fast-restore label.
    sliderPanel.add(fastComputerLabel);
    sleepTimeSlider.setPreferredSize(new Dimension(80, 24));
    sleepTimeSlider.setOpaque(false);
    sliderPanel.add(sleepTimeSlider);
    sliderPanel.add(fastRestoreLabel);
    contentPanel.add(fastRestorePanel, BorderLayout.SOUTH);
    load();
  }

  /**
   * Gets the title of this page
   *
   * @return The title value
   */
  @Override
  public String getTitle() {
    return LocalizedStrings.localize("restore");
  }

  @Override
  public void load() {
    boolean b = LocalBackupMain.
        getBooleanValue("restore.options.prompt_on_restore_error");
    promptOnErrorCheckBox.setSelected(b);
    // fast-restore setting, the default value is 2
    int sleepTime = 2;
    // Keeps the default of 2 if the stored value cannot be parsed as a number.
    try {
      sleepTime = LocalBackupMain.getIntValue("restore.mouse_detector.sleep_time_index");
    }
    catch (NumberFormatException e) {}
    // Values outside the slider's 0 to 4 range fall back to 2 rather than being pinned to the
    // nearest end: a stored 7 shows as 2, where JSlider on its own would clamp it to 4.
    if (sleepTime >= 0 && sleepTime <= 4 )
      sleepTimeSlider.setValue(sleepTime);
    else
      sleepTimeSlider.setValue(2);
  }

  @Override
  public void onShow() {
	  
	  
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
    // No combination of the check box and slider is invalid.
    return true;
  }

  @Override
  public boolean apply() {
    LocalBackupMain.setBooleanValue("restore.options.prompt_on_restore_error",
    		promptOnErrorCheckBox.isSelected());
    
    // Stores the slider position itself, from 0 to 4, as the index.
    LocalBackupMain.setIntValue("restore.mouse_detector.sleep_time_index",
    		sleepTimeSlider.getValue());
    return true;
  }

}
