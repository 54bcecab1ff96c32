package com.solnorel.application.longcube.localbackup.options;

import com.solnorel.application.longcube.localbackup.BackupKeyStore;
import com.solnorel.application.longcube.localbackup.BackupPaths;
import com.solnorel.application.longcube.localbackup.ControlCenterFrame;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.localbackup.PasswordDialog;
import com.solnorel.application.longcube.localbackup.UsbKeyBackupPanel;
import com.solnorel.application.longcube.localbackup.storage.BackupInfo;
import com.solnorel.application.longcube.localbackup.storage.StorageBackend;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.DriveChooserDialog;
import com.solnorel.ui.IconCache;
import com.solnorel.util.ByteStrings;
import com.solnorel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Options page for choosing the drive to restore from. A scan of the chosen drive fills
 * pendingSettings and the key or password fields; apply writes them.
 */
public class RestoreDrivePanel extends OptionsPage {
  // when the user has select a valid backup drive
  // to which the backup is saved, add all the modified
  // settings to this map, only write to common settings
  // when users press the finish buttons, which means
  // they confirm their changes
  private HashMap pendingSettings = new HashMap();
  /**
   * Selection state. load resets it each time, so an earlier scan never carries over into a new
   * visit.
   */
  private String backupId = null;
  private char[] password = null;
  private byte[] encryptionKey = null;
  private boolean backupSelected = false;

  BorderLayout mainLayout = new BorderLayout();
  JPanel contentPanel = new JPanel();
  BorderLayout contentLayout = new BorderLayout();
  JPanel drivePanel = new JPanel();
  JPanel wrapperPanel = new JPanel();
  BorderLayout wrapperLayout = new BorderLayout();
  BorderLayout drivePanelLayout = new BorderLayout();
  Border emptyBorder = BorderFactory.createEmptyBorder(0, 0, 0,
      0);
  JLabel driveLabel = new JLabel();
  JLabel statusLabel = new JLabel();
  JPanel buttonPanel = new JPanel();
  BorderLayout buttonPanelLayout = new BorderLayout();
  JButton selectDriveButton = new JButton();
  Border buttonPanelBorder = BorderFactory.createEmptyBorder(0, 0, 0,
      0);

  /**
   * Logical time of the selected backup. apply sets the storage position to it.
   */
  long timestamp = 0;
  String selectedDrive = null;

  /**
   * Constructor for the RestoreDrivePanel
   */
  public RestoreDrivePanel() {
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
	drivePanel.setLayout(drivePanelLayout);
	drivePanel.setOpaque(false);
	drivePanel.setBorder(emptyBorder);
	buttonPanel.setLayout(buttonPanelLayout);
	buttonPanel.setOpaque(false);
	selectDriveButton.setText(LocalizedStrings.localize("Select_Drive"));
	selectDriveButton.setOpaque(false);
	selectDriveButton.addActionListener(new DriveButtonListener(this));
	buttonPanelLayout.setHgap(5);
    buttonPanelLayout.setVgap(5);
    buttonPanel.setBorder(buttonPanelBorder);
    drivePanelLayout.setHgap(2);
    drivePanelLayout.setVgap(2);
    wrapperPanel.setLayout(wrapperLayout);
    wrapperPanel.setOpaque(false);
    wrapperLayout.setHgap(10);
    wrapperLayout.setVgap(10);
    contentPanel.add(drivePanel, java.awt.BorderLayout.CENTER);
    add(wrapperPanel, java.awt.BorderLayout.NORTH);
	wrapperPanel.add(contentPanel, java.awt.BorderLayout.NORTH);
	drivePanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);
	buttonPanel.add(driveLabel, java.awt.BorderLayout.CENTER);
    buttonPanel.add(selectDriveButton, java.awt.BorderLayout.EAST);
    buttonPanel.add(statusLabel, java.awt.BorderLayout.SOUTH);
    
    load();
  }

  /**
   * Gets the title of this page
   *
   * @return The title value
   */
  @Override
  public String getTitle() {
    return LocalizedStrings.localize("Select_drive_to_restore_backup_from");
  }

  @Override
  public void load() {
    // Drops any earlier selection. The saved destination is shown again, but no backup counts as
    // selected until a new scan.
    backupId = null;
    password = null;
    encryptionKey = null;
    backupSelected = false;
    pendingSettings.clear();

    setDrive(LocalBackupMain.getStringValue("backup.destination"));
  }

  @Override
  public void onShow() {
    selectDriveButton.requestFocus();
  }

  /**
   * Looks for the backup folder below the chosen location, lets the user
   * pick a computer when several were backed up there, checks the
   * encryption password and collects the settings to apply.
   */
  private void scanBackupFolder(File folder) {
    String computerName = SystemInfo.getComputerName();
    BackupInfo info = null;

    
    // search for backup folder, only one backup
    // folder exists at specific location
    File[] backupFolders = folder.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        if (pathname.isDirectory() && !pathname.isFile())
          if (pathname.getName().equalsIgnoreCase("LongCube_backup"))
            return true;
          else
            return false;
        else
          return false;
      }
    });
    // listFiles returns null when the folder can't be listed. Exactly one match is required, so
    // two folders whose names differ only in case also give the not-found dialog.
    if (backupFolders == null || backupFolders.length != 1)
      showNoBackupFoundDialog(folder);
    else {
      // only check computer name files
      File[] backupedFiles = backupFolders[0].listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          if (pathname.isFile() &&
        		  pathname.getName().endsWith("_computer_name"))
            return true;
          else
            return false;
        }
      });
      if (backupedFiles == null || backupedFiles.length <= 0) {
        // no backup found
        showNoBackupFoundDialog(folder);
      }
      else {
        // there are backups.
        // check if multiple computer backups or just one
        ArrayList computers = new ArrayList();
        for (int j = 0; j < backupedFiles.length; ++j) {
          // Info files that can't be read are skipped. If none can be read, the not-found dialog
          // is shown below.
          BackupInfo backupInfo = BackupPaths.readBackupInfo(backupedFiles[j]);
          if (backupInfo != null)
            computers.add(backupInfo);
        }
        if (computers.isEmpty()) {
          showNoBackupFoundDialog(folder);
          return;
        }
        if (computers.size() == 1) {
          info = (BackupInfo) computers.get(0);
        }
        else {
          // more than one computer's backup found
          JPanel panel = new JPanel();
          String msg = LocalizedStrings.localize("_html_More_than_one_computer_has_been_backed_up_to_") +
              folder.getAbsolutePath() + LocalizedStrings.localize("_br_Please_select_a_computer_html_");
          JLabel label = new JLabel(msg);
          panel.setLayout(new BorderLayout(10, 10));
          JComboBox combo = new JComboBox();
          panel.add(label, BorderLayout.NORTH);
          panel.add(combo, BorderLayout.CENTER);
          // Preselects the entry whose name matches this computer, ignoring case. With several
          // matches the last one wins. With none, the combo keeps its first entry.
          for (int j = 0; j < computers.size(); ++j) {
            BackupInfo item = (BackupInfo) computers.get(j);
            combo.addItem(item.getComputerName());
            if (computerName.equalsIgnoreCase(item.getComputerName()))
              combo.setSelectedIndex(j);
          }
          int open = JOptionPane.showConfirmDialog(this,
        		  panel, LocalizedStrings.localize("Please_select_a_computer"),
              JOptionPane.OK_CANCEL_OPTION);
          // Cancel or closing the dialog leaves info null, so the method returns with the page
          // state unchanged.
          if (open == JOptionPane.OK_OPTION)
            info = (BackupInfo) computers.get(combo.getSelectedIndex());
        }
        // the computer selection was cancelled
        if (info == null)
          return;

        // get password key, and set UI etc
        String[] verification = BackupPaths.readVerification(
            new File(backupFolders[0], info.getBackupId()));
        // Needs three entries, compared in order with the key IV, the verification value and the
        // password-encrypted key settings.
        if (verification == null || verification.length < 3) {
          JOptionPane.showMessageDialog(this,
        		  LocalizedStrings.localize("Unable_to_get_password_verification_informaton_"));
          return;
        }
        String key_iv = LocalBackupMain.getStringValue("backup.security.key_iv");
        String verificationKey = LocalBackupMain.getStringValue("backup.security.verification");
        String passwordKey = LocalBackupMain.getStringValue("backup.security.password_encrypted_key");
        // When all three already match the current settings, nothing is queued and no key or
        // password is kept, so apply stores no key.
        if (verification[0].equalsIgnoreCase(key_iv) &&
            verification[1].equalsIgnoreCase(verificationKey) &&
            verification[2].equalsIgnoreCase(passwordKey)) {
          // new key matches existing key, no need change
        }
        else {
          // A stored key that matches the verification bytes avoids asking for the password.
          encryptionKey = BackupKeyStore.findMatchingKey(ByteStrings.parseBytes(verification[1]));
          if (encryptionKey != null) {
            // store these info
            pendingSettings.put("backup.security.key_iv",verification[0]);
            pendingSettings.put("backup.security.verification", verification[1]);
            pendingSettings.put("backup.security.password_encrypted_key", verification[2]);
          }
          else {
            // no stored key matches, ask the user for the password
            PasswordDialog pwd = new PasswordDialog(this, verification[0], verification[1], verification[2]);
            int option = pwd.showDialog();
            // Any result other than 1 counts as failure. Clearing the drive makes isInputValid
            // reject the page until another drive is chosen.
            if (option != 1) {
              JOptionPane.showMessageDialog(this,
                  LocalizedStrings.localize("You_have_not_entered_the_correct_encryption_password_Backup_will_be_disabled_"),
                  LocalizedStrings.localize("No_Encryption_Password"),
                  JOptionPane.WARNING_MESSAGE);
              pendingSettings.clear();
              setDrive(null);
              statusLabel.setText("");
              return;
            }
            // Either key bytes or a password is kept, never both; apply uses whichever is set.
            if (pwd.isKeyLoaded())
              encryptionKey = pwd.getKeyBytes();
            else
              password = pwd.getPassword();

            // store these info
            pendingSettings.put("backup.security.key_iv",verification[0]);
            pendingSettings.put("backup.security.verification",verification[1]);
            pendingSettings.put("backup.security.password_encrypted_key",verification[2]);
          }
        }

        // remember the selected backup and show it
        backupId = info.getBackupId();
        backupSelected = true;
        // Unlike pendingSettings, the logical time goes to LocalBackupMain now, before the user
        // confirms.
        LocalBackupMain.setLogicalTime(info.getLogicalTime());
        timestamp = info.getLogicalTime();
        LocalBackupMain.setBackupInfoSaveLogicalTime(info.getLogicalTime());
        setDrive(folder.getAbsolutePath());
        statusLabel.setText(LocalizedStrings.localize("Computer_name_colon_") + info.getComputerName());

        // add pending setting
        pendingSettings.put("backup.destination",folder.getAbsolutePath());
        pendingSettings.put("backup.destination_id",backupId);
      }
    }
  }

  /**
   * when backup cannot be found at specified location
   * display the error message
   */
  private void showNoBackupFoundDialog(File folder) {
    JOptionPane.showMessageDialog(this,
        LocalizedStrings.localize("No_previous_backups_found_in_") + folder.getAbsolutePath(),
        LocalizedStrings.localize("No_Backups_Found"),
        JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Sets the selected drive and updates its display
   *
   * @param fullPath
   *          The new drive value
   */
  private void setDrive(String fullPath) {
    // A null or empty path resets the display to "no drive". Any other path gets its name and icon
    // from the shared file chooser.
    Icon icon = null;
    String name = null;

    // reset display if no drive is specified
    if (fullPath == null || fullPath.length() == 0) {
      driveLabel.setIcon(null);
      driveLabel.setText(LocalizedStrings.localize("No_drive_selected"));
      selectDriveButton.setText(LocalizedStrings.localize("Select_Drive"));
    }
    else {
      File driveFolder = new File(fullPath);
      // in case anything bad happens during file operation
      try {
        name = AppContext.getFileChooser().getName(driveFolder);
        icon = AppContext.getFileChooser().getIcon(driveFolder);
      }
      catch (Exception ex) {
      }
      // Without a system icon, the generic drive icon and the full path are shown instead.
      if (icon == null) {
        icon = IconCache.getDriveIcon();
        name = fullPath;
      }
      driveLabel.setIcon( icon);
      driveLabel.setText(name);
      selectDriveButton.setText(LocalizedStrings.localize("Change_Drive"));
    }

    // Stored even when null or empty; isInputValid treats both as no drive.
    selectedDrive = fullPath;
  }

  /**
   * Gets the selected drive
   *
   * @return The selected drive path
   */
  private String getSelectedDrive() {
    return selectedDrive;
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
    // Only checks that a drive is set. Because load shows the saved destination, the page can pass
    // without a new scan.
    String drive = getSelectedDrive();
    if (drive == null || drive.length() == 0) {
      JOptionPane.showMessageDialog(this,
          LocalizedStrings.localize("Please_select_a_drive_to_restore_backup_from_"),
          LocalizedStrings.localize("No_Drive_Selected"),
          JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  /**
   * Writes the pending settings once the user has confirmed them
   * @return boolean
   */
  @Override
  public boolean apply() {
    // set the common setting
    Set s = pendingSettings.keySet();
    if (s != null) {
      for (Iterator itr = s.iterator(); itr.hasNext(); ) {
        String key = (String)itr.next();
        LocalBackupMain.setStringValue(key,
            (String)pendingSettings.get(key));
      }
    }

    // update storage when modifying the necessary settings
    LocalBackupMain.openStorageFromSettings();
    // time management - explicitly set backup storage's logical time
    StorageBackend backupStore = LocalBackupMain.
    getStorage();
    if (backupStore != null) {
      // Moves the reopened storage to the selected backup's logical time, or to 0 when no scan has
      // set it.
      backupStore.setPosition(timestamp);
    }

    // Keys are stored only after a successful scan in this visit. Key bytes take precedence over a
    // password.
    if (backupSelected) {
      // save security info or password info
      if (encryptionKey != null)
        LocalBackupMain.storeSecurityKey(encryptionKey);
      else if (password != null)
        LocalBackupMain.recoverSecurityKey(password);

      // Auto start is switched off whenever a backup was selected for restore.
      ControlCenterFrame.setAutoStart(false);
    }

    // update path/storage information
    ControlCenterFrame frame = LocalBackupMain.
    getMainWindowOptions(false, false);
    if (frame != null) {
      UsbKeyBackupPanel backupView = frame.getBackupView();
      if (backupView != null)
        backupView.clearPathInfo();
    }
    return true;
  }

  public boolean isBackupSelected() {
    return backupSelected;
  }

  /*
   * a browse dialog is displayed when
   * this method is being called.
   */
  private void chooseDrive() {
    DriveChooserDialog chooser = new DriveChooserDialog(this);

    String path = null;
    // A drive found by a scan in this visit takes precedence over the saved destination as the
    // chooser's starting point.
    if (pendingSettings.containsKey("backup.destination"))
      path = (String)pendingSettings.get("backup.destination");
    else
      path = LocalBackupMain.getStringValue("backup.destination");

    // only use valid drive
    if (path != null) {
      File file = new File(path);
      // Only an existing directory is preselected; otherwise the chooser opens without a
      // selection.
      if (file.exists() && file.isDirectory())
        chooser.selectDrive(file);
    }

    // begin choose drive
    int retval = chooser.showDialog();
    // 1 is the chooser's accept result. Only an existing file or folder is scanned.
    if (retval == 1) {
      File f = chooser.getSelectedFile();
      if (f != null && f.exists())
        scanBackupFolder(f);
    }
  }

  public void onSelectDriveClicked(ActionEvent e) {
    chooseDrive();
  }

}
