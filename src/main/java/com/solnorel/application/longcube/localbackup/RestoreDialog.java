/*
 * Collects the parameters of a restore job and pre-fills them from stored preferences. When
 * Restore is pressed it checks and confirms them, stores them back, and asks the control-center
 * window to start the job. The two constructors differ only in where the files come from: one
 * keeps a RestorePanel whose file tree model is used, the other keeps an explicit array of
 * records, and onRestore uses whichever is set. Two radio buttons choose between restoring in
 * place and restoring into a chosen folder, and loadOptions and the toggle handlers enable only
 * the controls for the chosen mode. The dialog is modeless and disposes itself after starting the
 * job or on Cancel.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import com.solnorel.ui.AppContext;
import com.solnorel.ui.UiColors;

/**
 * This class is the dialog for initializing a restoring task. The task is
 * represented by parameter values, which are to be filled in the dialog
 * by the user.
 * <br><br>
 * There are two ways to call this dialog, for restoring the record selected
 * in the file tree of a restore panel, or for restoring a given set of
 * file records. 
 */
public class RestoreDialog extends JDialog {
    /**
     * Set only by the RestorePanel constructor. When it is non-null, onRestore restores from this
     * panel's file tree model and ignores selectedEntries.
     */
    RestorePanel source= null;

    JPanel contentPanel = new JPanel();
    BorderLayout contentLayout = new BorderLayout();
    JPanel optionsPanel = new JPanel();
    JPanel southPanel = new JPanel();
    BorderLayout southLayout = new BorderLayout();
    JPanel buttonPanel = new JPanel();
    GridLayout buttonLayout = new GridLayout();
    JButton restoreButton = new JButton();
    JButton cancelButton = new JButton();
    Border buttonPanelBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
    Border optionsBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
    BorderLayout optionsLayout = new BorderLayout();
    JPanel destinationPanel = new JPanel();
    JPanel targetPanel = new JPanel();
    BorderLayout destinationLayout = new BorderLayout();
    BorderLayout targetLayout = new BorderLayout();
    ButtonGroup locationGroup = new ButtonGroup();
    JRadioButton restoreToFolderRadio = new JRadioButton();
    JRadioButton originalLocationRadio = new JRadioButton();
    JPanel alternativePanel = new JPanel();
    JPanel alternativeOptionsPanel = new JPanel();
    BorderLayout alternativeLayout = new BorderLayout();
    JPanel browsePanel = new JPanel();
    BorderLayout browseLayout = new BorderLayout();
    JTextField folderField = new JTextField();
    JButton browseButton = new JButton();
    Border browseBorder = BorderFactory.createEmptyBorder(0, 20, 0, 0);
    Border renameBorder = BorderFactory.createEmptyBorder(0, 20, 0, 0);
    BorderLayout renameLayout = new BorderLayout();
    JPanel renameCheckPanel = new JPanel();
    JPanel renameNotePanel = new JPanel();
    GridLayout renameCheckLayout = new GridLayout();
    JCheckBox renameExistingCheckBox = new JCheckBox();
    JLabel renameNoteLabel = new JLabel();
    GridLayout renameNoteLayout = new GridLayout();
    JPanel folderStructurePanel = new JPanel();
    GridLayout folderStructureLayout = new GridLayout();
    JCheckBox maintainFolderCheckBox = new JCheckBox();
    JPanel conflictPanel = new JPanel();
    Border conflictBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(0, 0, 0, 0),
        BorderFactory.createTitledBorder(LocalizedStrings.localize("Action_on_file_name_conflict")));
    GridLayout conflictLayout = new GridLayout();
    ButtonGroup conflictGroup = new ButtonGroup();
    JRadioButton overwriteRadio = new JRadioButton();
    JRadioButton skipRadio = new JRadioButton();
    JRadioButton renameExistingRadio = new JRadioButton();
    JRadioButton renameRestoredRadio = new JRadioButton();

    /**
     * Set only by the array constructor, and used by onRestore when source is null.
     */
    LocalBackupDatabase.FileRecord[] selectedEntries= null;
    
    public RestoreDialog(Frame frame, RestorePanel source) {
        // The third argument false makes the dialog modeless, so the parent window stays usable
        // while it is open.
        super(frame, LocalizedStrings.localize("Restore_Files"), false);
        this.source= source;
        
        // Any exception while building the UI is printed and swallowed, so the constructor still
        // returns a dialog.
        try {
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            buildUi();
            pack();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves source null, which makes onRestore restore exactly these records.
     */
    public RestoreDialog(Frame frame, LocalBackupDatabase.FileRecord[] entries) {
        super(frame, LocalizedStrings.localize("Restore_Files"), false);
        
        selectedEntries= entries;
        
        try {
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            buildUi();
            pack();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures every widget and nests the panels. It calls loadOptions last so stored
     * preferences replace the defaults set here, for example the rename checkbox that starts
     * selected.
     */
    private void buildUi() throws Exception {
        contentPanel.setLayout(contentLayout);
        southPanel.setLayout(southLayout);
        buttonPanel.setLayout(buttonLayout);
        restoreButton.setText(LocalizedStrings.localize("restore"));
        restoreButton.addActionListener(new WorkspaceActionListener(this));
        cancelButton.setText(LocalizedStrings.localize("cancel"));
        cancelButton.addActionListener(new CancelListener(this));
        optionsPanel.setBorder(optionsBorder);
        optionsPanel.setLayout(optionsLayout);
        buttonLayout.setHgap(10);
        destinationPanel.setLayout(destinationLayout);
        optionsLayout.setHgap(10);
        optionsLayout.setVgap(10);
        targetPanel.setLayout(targetLayout);
        restoreToFolderRadio.setText(LocalizedStrings.localize("Restore_selected_files_folders_to_this_folder_colon_"));
        restoreToFolderRadio.addItemListener(new WorkspaceItemListenerB(this));
        originalLocationRadio.setText(LocalizedStrings.localize("Restore_selected_files_folders_to_their_original_locations"));
        originalLocationRadio.addItemListener(new WorkspaceItemListenerA(this));
        folderStructurePanel.setLayout(folderStructureLayout);
        // Zero rows with one column makes GridLayout stack the panel's children vertically, one
        // per row, however many are added.
        folderStructureLayout.setColumns(1);
        folderStructureLayout.setRows(0);
        maintainFolderCheckBox.setText(LocalizedStrings.localize("Maintain_original_folder_structure"));
        maintainFolderCheckBox.addItemListener(new MaintainFolderListener(this));
        // Same one-column layout, so the four conflict radios form a vertical list in the order
        // they are added below.
        conflictLayout.setColumns(1);
        conflictLayout.setRows(0);
        conflictPanel.setBorder(conflictBorder);
        conflictPanel.setLayout(conflictLayout);
        overwriteRadio.setText(LocalizedStrings.localize("Overwrite_existing_file_with_file_from_backup_storage_"));
        skipRadio.setText(LocalizedStrings.localize("Do_not_overwrite_existing_file_Skip_restored_file_"));
        renameExistingRadio.setText(LocalizedStrings.localize("Rename_existing_file_"));
        renameRestoredRadio.setText(LocalizedStrings.localize("Rename_restored_file_"));
        // Each group makes its radios mutually exclusive. The conflict group selects one of four
        // actions, which onRestore saves as codes 0 to 3.
        conflictGroup.add(overwriteRadio);
        conflictGroup.add(skipRadio);
        conflictGroup.add(renameExistingRadio);
        conflictGroup.add(renameRestoredRadio);
        locationGroup.add(restoreToFolderRadio);
        locationGroup.add(originalLocationRadio);
        alternativePanel.setLayout(alternativeLayout);
        browsePanel.setLayout(browseLayout);
        // Not editable, so its text comes only from the stored preference or from onBrowse.
        folderField.setEditable(false);
        folderField.setText("");
        browseButton.setText(LocalizedStrings.localize("Browse_"));
        browseButton.addActionListener(new BrowseListener(this));
        browseLayout.setHgap(5);
        browseLayout.setVgap(5);
        alternativePanel.setBorder(browseBorder);
        alternativeOptionsPanel.setBorder(renameBorder);
        alternativeOptionsPanel.setLayout(renameLayout);
        renameCheckPanel.setLayout(renameCheckLayout);
        renameExistingCheckBox.setText(LocalizedStrings.localize("Rename_existing_file_in_the_same_directory"));
        renameExistingCheckBox.setSelected(true);
        renameNoteLabel.setText(LocalizedStrings.localize("_left_arrow_html_right_arrow_Note_colon_Restoring_files_to_their_original_locations_will_overwrite_the_existing_files_Any_left_arrow_br_right_arrow_change_you_make_on_these_files_after_the_last_backup_will_be_lost_It_is_recommended_left_arrow_br_right_arrow_that_you_select_the_option_Rename_existing_file_in_the_same_directory_left_arrow_html_right_arrow_"));
        renameNotePanel.setLayout(renameNoteLayout);
        
        setResizable(false);
        this.getContentPane().add(contentPanel);
        contentPanel.add(optionsPanel, java.awt.BorderLayout.CENTER);
        contentPanel.add(southPanel, java.awt.BorderLayout.SOUTH);
        southPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiColors.borderColor));
        southPanel.add(buttonPanel, java.awt.BorderLayout.EAST);
        buttonPanel.setBorder(buttonPanelBorder);
        buttonPanel.add(restoreButton);
        buttonPanel.add(cancelButton);
        // The folder options (targetPanel) fill the center of optionsPanel. The in-place option
        // (destinationPanel) is added to its NORTH further down, so it appears above them.
        optionsPanel.add(targetPanel, java.awt.BorderLayout.CENTER);
        targetPanel.add(restoreToFolderRadio, java.awt.BorderLayout.NORTH);
        targetPanel.add(alternativePanel, java.awt.BorderLayout.CENTER);
        destinationPanel.add(originalLocationRadio, java.awt.BorderLayout.NORTH);
        destinationPanel.add(alternativeOptionsPanel, java.awt.BorderLayout.CENTER);
        browsePanel.add(folderField, java.awt.BorderLayout.CENTER);
        browsePanel.add(browseButton, java.awt.BorderLayout.EAST);
        alternativeOptionsPanel.add(renameCheckPanel, java.awt.BorderLayout.CENTER);
        renameCheckPanel.add(renameExistingCheckBox);
        alternativeOptionsPanel.add(renameNotePanel, java.awt.BorderLayout.SOUTH);
        renameNotePanel.add(renameNoteLabel);
        alternativePanel.add(browsePanel, java.awt.BorderLayout.NORTH);
        alternativePanel.add(folderStructurePanel, java.awt.BorderLayout.CENTER);
        folderStructurePanel.add(maintainFolderCheckBox);
        alternativePanel.add(conflictPanel, java.awt.BorderLayout.SOUTH);
        optionsPanel.add(destinationPanel, java.awt.BorderLayout.NORTH);
        conflictPanel.add(overwriteRadio);
        conflictPanel.add(skipRadio);
        conflictPanel.add(renameExistingRadio);
        conflictPanel.add(renameRestoredRadio);

        // Runs after the item listeners are attached above, so selecting radios here also fires
        // them. The enable calls inside loadOptions set the same state either way.
        loadOptions();
    }
    
    /**
     * Copies stored preferences into the widgets. If the destination flag is true, only the rename
     * checkbox and its note are enabled. If it is false, only the folder field, Browse, the
     * folder-structure box and the conflict radios are enabled.
     */
    private void loadOptions() {
        // destination option
        if (LocalBackupMain.getBooleanValue("restore.destination.original")) {
            originalLocationRadio.setSelected(true);
            renameExistingCheckBox.setEnabled(true);
            renameNoteLabel.setEnabled(true);
            
            restoreToFolderRadio.setSelected(false);
            folderField.setEnabled(false);
            browseButton.setEnabled(false);
            maintainFolderCheckBox.setEnabled(false);
            overwriteRadio.setEnabled(false);
            skipRadio.setEnabled(false);
            renameExistingRadio.setEnabled(false);
            renameRestoredRadio.setEnabled(false);
        } else {
            originalLocationRadio.setSelected(false);
            renameExistingCheckBox.setEnabled(false);
            renameNoteLabel.setEnabled(false);
            
            restoreToFolderRadio.setSelected(true);
            folderField.setEnabled(true);
            browseButton.setEnabled(true);
            maintainFolderCheckBox.setEnabled(true);
            overwriteRadio.setEnabled(true);
            skipRadio.setEnabled(true);
            renameExistingRadio.setEnabled(true);
            renameRestoredRadio.setEnabled(true);
        }

        // destination options        
        if(LocalBackupMain.getBooleanValue("restore.options.backup_original_file_before_overwrite")) {
            renameExistingCheckBox.setSelected(true);
        } else {
            renameExistingCheckBox.setSelected(false);
        }

        // A missing directory preference leaves the field with the empty text set in buildUi.
        String altDir= LocalBackupMain.getStringValue("restore.destination.alternative.directory");
        if (altDir != null)
            folderField.setText(altDir);
        
        if(LocalBackupMain.getBooleanValue("restore.options.keep_original_folder_structure")) {
            maintainFolderCheckBox.setSelected(true);
        } else {
            maintainFolderCheckBox.setSelected(false);
        }

        // Starts at 3 so that, if getIntValue throws NumberFormatException, rename-restored-file
        // is chosen. For example, a stored 1 selects the skip radio, and a stored 7 reaches the
        // default branch and also selects rename restored.
        int action= 0x3;
        try {
            action= LocalBackupMain.getIntValue("restore.options.file_name_conflict_action");
        } catch (NumberFormatException exp) {}
        switch (action) {
        case 0:
            overwriteRadio.setSelected(true);
            break;
        case 1:
            skipRadio.setSelected(true);
            break;
        case 2:
            renameExistingRadio.setSelected(true);
            break;
        case 3:
            renameRestoredRadio.setSelected(true);
            break;
            
        default:
            renameRestoredRadio.setSelected(true);
        }
    }

    /**
     * Reads all widget values first, then runs the checks in order: confirm an in-place restore
     * without renaming, require a folder and confirm overwriting for a folder restore, and refuse
     * while a restore or backup is running. A failed check returns with the dialog still open and
     * the preferences unchanged.
     */
    public void onRestore(ActionEvent evt) {
        boolean cbChecked= renameExistingCheckBox.isSelected();
        boolean rbChecked= originalLocationRadio.isSelected();
        boolean checkBoxChecked= maintainFolderCheckBox.isSelected();
        String fieldText= folderField.getText();
        
        // check if the option is confirmed when restore to original locations
        String msg= null;
        // For an in-place restore, a yes/no warning appears only when renaming existing files is
        // unchecked. Any answer other than Yes, including closing the prompt, aborts.
        if (rbChecked) {
            if (! cbChecked) {
                msg= LocalizedStrings.localize("_left_arrow_html_right_arrow_You_have_not_selected_option_Rename_existing_file_in_the_same_directory_Data_loss_may_occur_left_arrow_br_right_arrow_left_arrow_br_right_arrow_Do_you_really_want_to_proceed_question_left_arrow_html_right_arrow_");
                int ret= JOptionPane.showConfirmDialog(this, msg, LocalizedStrings.localize("Overwirte_Existing_Files"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (ret != JOptionPane.YES_OPTION)
                    return;
            }
        } else {
            // check if folder is specified
            if (fieldText.length() == 0) {
                msg= LocalizedStrings.localize("Please_select_folder_which_files_will_be_saved_into_");
                JOptionPane.showMessageDialog(this, msg, LocalizedStrings.localize("Select_Folder"), JOptionPane.INFORMATION_MESSAGE);
                browseButton.requestFocus();
                return;
            }
            
            // check if overwrite option is confirmed
            if (overwriteRadio.isSelected()) {
                msg= LocalizedStrings.localize("_left_arrow_html_right_arrow_You_have_choosen_to_overwrite_existing_file_Data_loss_may_occur_left_arrow_br_right_arrow_left_arrow_br_right_arrow_Do_you_really_want_to_proceed_question_left_arrow_html_right_arrow_");
                int ret= JOptionPane.showConfirmDialog(this, msg, LocalizedStrings.localize("Overwirte_Existing_Files"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (ret != JOptionPane.YES_OPTION)
                    return;
            }
        }

        // check if restore task is running
        if (LocalBackupMain.getRestoreTask() != null && LocalBackupMain.getRestoreTask().isUnfinished()) {
            JOptionPane.showMessageDialog(LocalBackupMain.getMainWindow(), LocalizedStrings.localize("Restore_is_already_running_Please_retry_later_"), LocalizedStrings.localize("error"), JOptionPane.ERROR_MESSAGE);
            return;
        } else if (LocalBackupMain.getBackupTask() != null && LocalBackupMain.getBackupTask().isRunning()) { // check if backup task is running
            JOptionPane.showMessageDialog(LocalBackupMain.getMainWindow(), LocalizedStrings.localize("Backup_is_already_running_LongCube_Backup_cannot_start_restore_Please_retry_later_"), LocalizedStrings.localize("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // store option settings
        LocalBackupMain.setBooleanValue("restore.options.backup_original_file_before_overwrite", cbChecked);
        LocalBackupMain.setBooleanValue("restore.destination.original", rbChecked);
        LocalBackupMain.setBooleanValue("restore.options.keep_original_folder_structure", checkBoxChecked);
        LocalBackupMain.setStringValue("restore.destination.alternative.directory", fieldText);
        // Falls back to 3 if no conflict radio were selected, matching the default in loadOptions.
        // These 0 to 3 codes must stay in step with the switch there.
        int action=0x03;
        if(overwriteRadio.isSelected()) {
            action=0;
        } else if(skipRadio.isSelected()) {
            action=1;
        } else if(renameExistingRadio.isSelected()) {
            action=2;
        } else if(renameRestoredRadio.isSelected()) {
            action=3;
        }
        LocalBackupMain.setIntValue("restore.options.file_name_conflict_action", action);

        // start restore task
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ControlCenterFrame mainWindow= LocalBackupMain.getOrCreateMainWindow(true);
                if (source != null)
                    mainWindow.showRetrieveRecord(source.getFileTree().getTreeModel());
                else
                    mainWindow.showRetrieveFiles(selectedEntries);
            }
        });
        dispose();
    }
    public void onCancel(ActionEvent evt) {
        dispose();
    }
    public void onBrowse(ActionEvent evt) {
        // Sets directory-only mode, the title and the OK text on the chooser from AppContext
        // before every display.
        AppContext.getFileChooser().setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        AppContext.getFileChooser().setDialogTitle(LocalizedStrings.localize("Browse_For_Folder"));
        AppContext.getFileChooser().setApproveButtonText(LocalizedStrings.localize("ok"));

        // Opens the chooser at the folder in the field only if that path exists and is a
        // directory. Otherwise the chooser keeps its previous directory.
        String dir= folderField.getText();
        if (dir != null && dir.length() > 0) {
            File existDir= new File(dir);
            if (existDir.exists() && existDir.isDirectory())
                AppContext.getFileChooser().setCurrentDirectory(existDir);
        }
        
        // The field changes only when the user approves a selection that exists. Cancelling leaves
        // the previous folder.
        if (AppContext.getFileChooser().showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File dirFile= AppContext.getFileChooser().getSelectedFile();
            if (dirFile != null && dirFile.exists()) {
                folderField.setText(dirFile.getAbsolutePath());
            }
        }
    }
    /**
     * Enables the in-place options exactly when the radio is selected, so the same method handles
     * both select and deselect events.
     */
    public void onOriginalLocationToggled(ItemEvent evt) {
        boolean toggled= originalLocationRadio.isSelected();
        renameExistingCheckBox.setEnabled(toggled);
        renameNoteLabel.setEnabled(toggled);
    }
    /**
     * Mirrors onOriginalLocationToggled for the folder-restore controls, tying their enabled state
     * to this radio's selection.
     */
    public void onAlternativeToggled(ItemEvent evt) {
        boolean toggled= restoreToFolderRadio.isSelected();
        folderField.setEnabled(toggled);
        browseButton.setEnabled(toggled);
        maintainFolderCheckBox.setEnabled(toggled);
        overwriteRadio.setEnabled(toggled);
        skipRadio.setEnabled(toggled);
        renameExistingRadio.setEnabled(toggled);
        renameRestoredRadio.setEnabled(toggled);
    }
    public void onMaintainFolderToggled(ItemEvent evt) {
        
    }
}
