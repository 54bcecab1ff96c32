/*
 * Lets the user pick a drive for backups, checks that drive for an earlier backup of this
 * computer, and holds the resulting settings until the options dialog applies them. A click runs
 * chooseDestination and then scanDestination. If the drive holds a backup of this computer,
 * scanDestination adopts it, checking its verification data against a known key or through a
 * password dialog. Otherwise it makes up a new backup id and folder path. The chosen values sit in
 * savedSettings and the private fields until load() clears them. OptionsPanel calls isInputValid
 * before apply: isInputValid creates a new backup's folder, and apply writes the held settings
 * and, when the destination id changed, reopens storage and refreshes the main window.
 */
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
import com.solnorel.ui.UiColors;
import com.solnorel.util.ByteStrings;
import com.solnorel.util.FileUtil;
import com.solnorel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class DestinationPanel extends OptionsPage
{
	/**
	 * Localized text in which updateDisplay replaces the first "@" with the formatted free space
	 * and the first "#" with the total space.
	 */
	String spaceTemplate=LocalizedStrings.localize("_free_of_");

    /**
     * Setting keys mapped to string values; scanDestination fills it, apply writes every entry to
     * LocalBackupMain, and load or an abandoned password prompt clears it.
     */
    private HashMap savedSettings = new HashMap();
    
    /**
     * True while the chosen drive has no backup of this computer, so isInputValid still has to
     * create backupPath.
     */
    private boolean newBackupPending = false;
    /**
     * Id of the adopted or newly generated backup; scanDestination stores it under
     * backup.destination_id.
     */
    private String backupId=null;
    /**
     * Set only for a new backup: drive path, backup folder name and backupId joined with the
     * platform separator.
     */
    private String backupPath=null;
    /**
     * Password or key taken from the password dialog; apply uses the key if set and falls back to
     * the password.
     */
    private char[] password = null;
    private byte[] encryptionKey=null;
    /**
     * True when the adopted backup's last backup date differs from the one stored for its id;
     * isRestoreNeeded returns it.
     */
    private boolean lastBackupChanged=false;
    /**
     * apply stores a key or recovers one from the password only when this is true.
     */
    private boolean securityConfigured=false;
    
    BorderLayout mainLayout = new BorderLayout();
    JPanel outerPanel = new JPanel();
    BorderLayout outerLayout = new BorderLayout();
    JPanel innerPanel = new JPanel();
    JPanel topPanel=new JPanel();
    BorderLayout topLayout=new BorderLayout();
    BorderLayout innerLayout = new BorderLayout();
    Border innerBorder = BorderFactory.createEmptyBorder(0,0,0,0);
    JLabel iconLabel = new JLabel();
    JLabel statusLabel = new JLabel();
    JPanel buttonPanel = new JPanel();
    BorderLayout buttonLayout = new BorderLayout();
    JButton destinationButton = new JButton();
    Border buttonBorder = BorderFactory.createEmptyBorder(0,0,0,0);
    
    /**
     * Last backup date taken from the matching backup info; apply passes it to
     * StorageBackend.setPosition after a destination change.
     */
    long lastBackupDate = 0;
    /**
     * Set once a scan finishes; apply does nothing while it is false.
     */
    boolean dirty = false;
    /**
     * Path last passed to updateDisplay, including null; isInputValid treats null or empty as no
     * drive chosen.
     */
    String destinationPath=null;
    
    /**Constructor*/
    public DestinationPanel()
    {
        // An exception during layout is printed and the panel stays partly built.
        try
        {
            initLayout();
        }
        catch (Exception e)
        {
            e.printStackTrace();   
        }
    }

    /**Construct the panel layout*/
    private void initLayout() throws Exception
    {
        // The button row (icon, status text, button) sits inside the inner, outer and top panels,
        // and the top panel is placed NORTH so the row keeps its preferred height at the top of
        // the page.
        setLayout(mainLayout);

        setOpaque(false);
        
        outerPanel.setLayout(outerLayout);
        outerPanel.setOpaque(false);
        
        innerPanel.setLayout(innerLayout);
        innerPanel.setOpaque(false);
        innerPanel.setBorder(innerBorder);

        buttonPanel.setLayout(buttonLayout);
        buttonPanel.setOpaque(false);
        destinationButton.setText(LocalizedStrings.localize("Set_Destination"));
        destinationButton.setOpaque(false);
        // The listener calls onSetDestination, which opens the drive chooser.
        destinationButton.addActionListener(new SetDestinationListener(this));

        buttonLayout.setHgap(5);
        buttonLayout.setVgap(5);
        buttonPanel.setBorder(buttonBorder);
        
        innerLayout.setHgap(2);
        innerLayout.setVgap(2);

        topPanel.setLayout(topLayout);
        topPanel.setOpaque(false);
        topLayout.setHgap(10);
        topLayout.setVgap(10);

        outerPanel.add(innerPanel, BorderLayout.CENTER);
        add(topPanel, BorderLayout.NORTH);
        topPanel.add(outerPanel, BorderLayout.NORTH);
        innerPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        buttonPanel.add(iconLabel, BorderLayout.WEST);
        statusLabel.setForeground(UiColors.hintColor);
        buttonPanel.add(statusLabel, BorderLayout.CENTER);
        buttonPanel.add(destinationButton, BorderLayout.EAST);
        
        // Loading last makes the row show the stored destination as soon as the page exists.
        load();
    }//initLayout

    /**Returns title of this option page.*/
    @Override
    public String getTitle()
    {
        return LocalizedStrings.localize("Select_drive_to_store_backup");
    }
    
    /**
     * Drops every value held back by a scan and shows the stored backup.destination again;
     * OptionsPanel.collapse calls this so unsaved choices do not survive.
     */
    @Override
    public void load()
    {
        newBackupPending=false;
        backupId=null;
        backupPath=null;
        password=null;
        encryptionKey=null;
        securityConfigured=false;
        lastBackupChanged=false;
        savedSettings.clear();
        
        updateDisplay(LocalBackupMain.getStringValue("backup.destination"));
    }

    /**Gives focus to the destination button when the page is shown.*/
    @Override
    public void onShow()
    {
        // Focus goes to the button because it is the only control on this page.
        destinationButton.requestFocus();
    }

    /**
     * Assumes a new backup until a backup info file naming this computer is adopted, which resets
     * the flag.
     */
    private void scanDestination(File drive)
    {        
        newBackupPending=true;

        String computerName=SystemInfo.getComputerName();

        // Accepts only directories whose name equals the backup folder name, ignoring case.
        File[] backupDirs=drive.listFiles(new FileFilter(){
                public boolean accept(File file)
                {
                    if(file.isDirectory()&&!file.isFile())
                        if(file.getName().equalsIgnoreCase("LongCube_backup"))
                            return true;
                    return false;
                }
            });
        // Zero matching folders, or several on a case-sensitive file system, fall through to the
        // new-backup branch below.
        if(backupDirs!=null&&backupDirs.length==1)
        {
            // Each regular file ending in "_computer_name" describes one backup stored in this
            // folder.
            File [] backupInfoFiles=backupDirs[0].listFiles(new FileFilter(){
                    public boolean accept(File file)
                    {
                        if(file.isFile()&&file.getName().endsWith("_computer_name"))
                            return true;
                        return false;
                    }
                });
            if(backupInfoFiles!=null)
                for(int i=0;i<backupInfoFiles.length;i++)
                {
                    // Unreadable info files give null and are skipped; the first file naming this
                    // computer, ignoring case, is adopted and the loop then breaks.
                    BackupInfo backupInfo=BackupPaths.readBackupInfo(backupInfoFiles[i]);
                    if(backupInfo!=null&&computerName.equalsIgnoreCase(backupInfo.getComputerName()))
                    {
                        JOptionPane.showMessageDialog(this, 
                                                      new StringBuffer().append(LocalizedStrings.localize("_html_This_computer_was_backed_up_to_"))
                                                      .append(drive.getAbsolutePath())
                                                      .append(LocalizedStrings.localize("_previously_br_Backup_information_will_be_restored_from_this_drive_later_html_"))
                                                      .toString());
                        lastBackupDate=backupInfo.getLastBackupDate();
                        
                        // The verification data sits in the folder named by the backup id and
                        // needs three entries, used in this order: key IV, verification value,
                        // password-encrypted key.
                        String[] verificationInfo=BackupPaths.readVerification(new File(backupDirs[0], backupInfo.getBackupId()));
                        if(verificationInfo==null||verificationInfo.length<3)
                        {
                            JOptionPane.showMessageDialog(this,
                                                          LocalizedStrings.localize("Unable_to_get_password_verification_informaton_The_verification_file_may_be_corrupted_"));
                            // Returning here leaves the display, savedSettings and dirty
                            // unchanged, so apply still does nothing.
                            return;
                        }

                        String prevKeyIv=LocalBackupMain.getStringValue("backup.security.key_iv");
                        String prevVerification=LocalBackupMain.getStringValue("backup.security.verification");
                        String prevEncryptedKey=LocalBackupMain.getStringValue("backup.security.password_encrypted_key");
                        // When all three entries equal the stored security settings (ignoring
                        // case), the current key already fits and no security change is held for
                        // apply.
                        if(!verificationInfo[0].equalsIgnoreCase(prevKeyIv)
                           ||!verificationInfo[1].equalsIgnoreCase(prevVerification)
                           ||!verificationInfo[2].equalsIgnoreCase(prevEncryptedKey))
                        {
                            // A stored key that matches the verification bytes is used without
                            // asking for a password.
                            encryptionKey=BackupKeyStore.findMatchingKey(ByteStrings.parseBytes(verificationInfo[1]));
                            if(encryptionKey!=null)
                            {
                                //A known key matches the destination's verification data.
                                savedSettings.put("backup.security.key_iv", verificationInfo[0]);
                                savedSettings.put("backup.security.verification", verificationInfo[1]);
                                savedSettings.put("backup.security.password_encrypted_key", verificationInfo[2]);
                                securityConfigured=true;
                            }
                            else
                            {
                                // Otherwise the dialog is seeded with the drive's three entries,
                                // and a result of 1 means it accepted a key or password; apply
                                // later prefers the key.
                                PasswordDialog passwordDialog
                                    =new PasswordDialog(this, verificationInfo[0], verificationInfo[1], verificationInfo[2]);
                                if(passwordDialog.showDialog()==1)
                                {
                                    if(passwordDialog.isKeyLoaded())
                                        encryptionKey=passwordDialog.getKeyBytes();
                                    else
                                        password=passwordDialog.getPassword();
                                    savedSettings.put("backup.security.key_iv", verificationInfo[0]);
                                    savedSettings.put("backup.security.verification", verificationInfo[1]);
                                    savedSettings.put("backup.security.password_encrypted_key", verificationInfo[2]);
                                    securityConfigured=true;
                                }
                                else
                                {
                                    // Any other result blanks the selection: updateDisplay(null)
                                    // sets destinationPath to null, so isInputValid rejects OK
                                    // until another drive is picked, and dirty stays unchanged.
                                    JOptionPane.showMessageDialog(this, 
                                                                  LocalizedStrings.localize("You_have_not_entered_the_correct_encryption_password_Backup_will_be_disabled_"), 
                                                                  LocalizedStrings.localize("No_Encryption_Password"), JOptionPane.WARNING_MESSAGE);
                                    newBackupPending=false;
                                    savedSettings.clear();
                                    updateDisplay((String)null);
                                    securityConfigured=false;
                                    return;
                                }
                            }
                        }
                        
                        backupId=backupInfo.getBackupId();
                        long oldLastBackupDate=0L;
                        try
                        {
                            oldLastBackupDate=LocalBackupMain.getLongValue("backup.last_backup_date."+backupId);
                        }
                        catch(NumberFormatException nfe)
                        {
                            //keep 0 when no valid date is stored
                        }
                        // With no stored date the old value is 0, so any nonzero date on the drive
                        // counts as changed and the logical clocks are reset to the backup's
                        // logical time.
                        if(backupInfo.getLastBackupDate()==oldLastBackupDate)
                            lastBackupChanged=false;
                        else
                        {
                            lastBackupChanged=true;
                            LocalBackupMain.setLogicalTime(backupInfo.getLogicalTime());
                            LocalBackupMain.setBackupInfoSaveLogicalTime(backupInfo.getLogicalTime());
                        }
                        newBackupPending=false;
                        break;
                    }//if
                }//for
        }//if(backupDirs!=null....
        
        // New backup: clear any security or history state from earlier scans and reset both
        // logical times to -1.
        if(newBackupPending)
        {
            lastBackupChanged=false;
            encryptionKey=null;
            password=null;
            securityConfigured=false;
            savedSettings.clear();
            LocalBackupMain.setLogicalTime(-1);
            LocalBackupMain.setBackupInfoSaveLogicalTime(-1);
            backupId=computerName+"_"+FileUtil.randomString(8);
            backupPath=drive.getAbsolutePath()
                    +File.separator+"LongCube_backup"
                    +File.separator+backupId;
            File f=new File(backupPath);
            // mkdirs also creates the backup folder and any missing parents; on failure nothing is
            // marked for apply and newBackupPending stays true.
            if(!f.mkdirs())
            {
                JOptionPane.showMessageDialog(this, 
                                              LocalizedStrings.localize("Failed_to_create_backup_directory_in_the_selelcted_drive_Please_ensure_you_have_write_permission_on_this_drive_"), 
                                              LocalizedStrings.localize("Create_Backup_Directory"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // delete removes only the innermost backupId folder, so a parent folder created by
            // mkdirs stays on the drive.
            f.delete();//only a write test; the directory is created when the settings are validated
        }
            
        // The drive path and backup id become the values apply writes, and dirty lets apply run.
        updateDisplay(drive.getAbsolutePath());
        
        savedSettings.put("backup.destination", drive.getAbsolutePath());
        savedSettings.put("backup.destination_id", backupId);
        
        dirty=true;
    }
    
    private void updateDisplay(String destinationPath)
    {
        // Null or empty shows the no-drive state and clears the space text.
        if(destinationPath==null || destinationPath.length()==0)
        {
            iconLabel.setIcon(null);
            iconLabel.setText(LocalizedStrings.localize("No_drive_selected"));
            destinationButton.setText(LocalizedStrings.localize("Set_Destination"));
            statusLabel.setText("");
        }
        else
        {
            File dir = new File(destinationPath);
            Icon icon=null;
            String name=null;
            long availableSpace=0L;
            long totalSpace=0L;
	        // Any failure from the file chooser is ignored, and a null icon falls back to the raw
	        // path and a generic drive icon.
	        try
	        {
	            name=AppContext.getFileChooser().getName(dir);
	            icon=AppContext.getFileChooser().getIcon(dir);
	        }
	        catch(Exception e)
	        {
	        }
	        if(icon==null)
	        {
	        	name=destinationPath;
	        	icon=IconCache.getDriveIcon();
	        }
	        iconLabel.setIcon(icon);
	        iconLabel.setText(name);
	        destinationButton.setText(LocalizedStrings.localize("Change_Destination"));
	        
	        // Space is shown only while the path exists, so a removed drive shows the
	        // not-connected text instead.
	        if(dir.exists())
	        {
		        totalSpace=dir.getTotalSpace();
		        availableSpace=dir.getFreeSpace();
	            String spaceString=spaceTemplate.replaceFirst("@", FileUtil.formatSize(availableSpace)).replaceFirst("#", FileUtil.formatSize(totalSpace));
	            statusLabel.setText(spaceString);
	        }
	        else
	        {
	            statusLabel.setText(LocalizedStrings.localize("Drive_not_connected"));
	        }
        }
        
        // Recorded on every call, so isInputValid always checks the path last shown.
        this.destinationPath=destinationPath;
    }
    
    private String getDestinationPath()
    {
    	return destinationPath;
    }
    
    /**Returns true if the data on this page is valid, creating the backup directory if needed.*/
    @Override
    public boolean isInputValid()
    {
        String path=getDestinationPath();
    	if(path==null||path.length()==0)
        {
            JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Please_select_a_drive_to_store_backup_"), LocalizedStrings.localize("No_Drive_Selected"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // A new backup's folder is created only here, because the write test in scanDestination
        // removed it.
        if(newBackupPending)
        {
            if(!(new File(backupPath)).mkdirs())
            {
                JOptionPane.showMessageDialog(this, 
                                              LocalizedStrings.localize("Failed_to_create_backup_directory_in_the_selelcted_drive_Please_ensure_you_have_write_permission_on_this_drive_"), 
                                              LocalizedStrings.localize("Create_Backup_Directory"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            newBackupPending=false;//it's created anyway
        }
        return true;
    }

    /**Saves the selected destination settings.*/
    @Override
    public boolean apply()
    {
        // Without a completed scan there is nothing to write, and this page never blocks OK.
        if(!dirty)
            return true;
        
        String 选中ID=(String)savedSettings.get("backup.destination_id");
        // Read before the loop below writes the new values to the stored settings.
        String 原来ID=LocalBackupMain.getBackupDestinationId();
        
        Set entryKeys=savedSettings.keySet();
        if(entryKeys!=null)
            for(Iterator iter=entryKeys.iterator();iter.hasNext();)
            {
                String key=(String)iter.next();
                LocalBackupMain.setStringValue(key, (String)savedSettings.get(key));
            }

        // A matching id means the same backup was picked again, so only the plain settings are
        // rewritten.
        if(!选中ID.equalsIgnoreCase(原来ID ))
        {
            // Storage is reopened from the values just written; position, key and history all
            // refer to it, so this must run first.
            LocalBackupMain.openStorageFromSettings();
            StorageBackend storage=LocalBackupMain.getStorage();
            if(storage!=null)
                storage.setPosition(lastBackupDate);
            
            if(securityConfigured)
            {
                if(encryptionKey!=null)
                    LocalBackupMain.storeSecurityKey(encryptionKey);
                else if(password!=null)
                    LocalBackupMain.recoverSecurityKey(password);
            }
            
            // Auto start is turned off when the drive's backup history differs from what this
            // computer last recorded.
            if(lastBackupChanged)
                ControlCenterFrame.setAutoStart(false);
            
            // The history log and the main window's path and list views are reloaded to show the
            // new destination.
            LocalBackupMain.reloadHistoryLog();
            
            ControlCenterFrame main=LocalBackupMain.getMainWindowOptions(false, false);
            if(main!=null)
            {
                UsbKeyBackupPanel view=main.getBackupView();
                if(view!=null)
                {
                    view.clearPathInfo();
                    view.refreshPathInfo();
                }
                main.refreshListPanel();
            }
            
            // Always returns true after this, so apply never stops OptionsPanel.onOk.
            LocalBackupMain.setBooleanValue(".to_save_encryption_key_to_usb_drive", true);
        }
        
        return true;
    }
    
    /**
     * OptionsPanel.onOk reads this after apply to decide whether to start loading backup info from
     * the new destination.
     */
    public boolean isRestoreNeeded()
    {
        return lastBackupChanged;
    }
    
////////////////////////////////////////////////////////////////////////////////
// Event handlers
    private void chooseDestination()
    {
        // The drive picked in this session, if any, takes priority over the stored one; the
        // chooser preselects it only if it still exists as a directory.
        DriveChooserDialog dialog = new DriveChooserDialog(this, true);
        String destination;
        if(savedSettings.containsKey("backup.destination"))
            destination = (String) savedSettings.get("backup.destination");
        else
            destination = LocalBackupMain.getStringValue("backup.destination");
        if(destination != null)
        {
            File dir = new File(destination);
            if(dir.exists() && dir.isDirectory())
                dialog.selectDrive(dir);
        }
        int response=dialog.showDialog();
        // A result of 1 accepts the choice; a missing or vanished drive is ignored.
        if(response==1)
        {
            File drive=dialog.getSelectedFile();
            if(drive!=null&&drive.exists())
                scanDestination(drive);
        }
    }

    /**
     * Called by SetDestinationListener when the destination button is clicked.
     */
    public void onSetDestination(ActionEvent e)
    {
    	chooseDestination();
    }
}//class DestinationPanel
