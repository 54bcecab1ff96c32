/*
 * Builds a backup tab that shows a summary panel drawn over an illustration, with a row of buttons
 * at the bottom for saving the data encryption key to a USB drive and for opening online help. The
 * illustration sits centred inside a transparent scroll pane, so a window smaller than the image
 * scrolls it instead of shrinking it. When the tab collapses, the USB button is enabled or
 * disabled according to whether a security key is configured, and a pending flag may trigger a
 * one-time prompt to save the key. The remaining public methods forward to the summary panel so
 * that the enclosing code can update it.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.ui.Action;
import com.solnorel.ui.ActionButton;
import com.solnorel.ui.ImagePanel;
import com.solnorel.util.BrowserLauncher;

public class UsbKeyBackupPanel extends JPanel implements Collapsible {
    ImageIcon backupPathIcon = new ImageIcon(UsbKeyBackupPanel.class.getResource("img/backup_path.png"));
    BorderLayout mainLayout = new BorderLayout();
    Border emptyBorder = BorderFactory.createEmptyBorder(0,0,0,0);
    JScrollPane scrollPane = new JScrollPane();
    JPanel contentPanel = new JPanel();
    GridBagLayout gridLayout = new GridBagLayout();
    ImagePanel backupPathPanel = new ImagePanel(backupPathIcon.getImage(), 3);
    BorderLayout pathLayout = new BorderLayout();
    BackupSummaryPanel pathInfo = new BackupSummaryPanel();
    JPanel buttonPanel = new JPanel();
    Border buttonBorder = BorderFactory.createEmptyBorder(10,10,10,10);
    FlowLayout buttonLayout = new FlowLayout();
    ActionButton usbKeyButton = new ActionButton();
    ActionButton helpButton = new ActionButton();

    /**
     * Any exception thrown during setup is only printed, so the panel keeps whichever components
     * were added before the failure.
     */
    public UsbKeyBackupPanel() {
        try {
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initComponents() throws Exception {
        setLayout(mainLayout);
        setBackground(Color.white);
        setOpaque(false);

        // Content panel
        contentPanel.setLayout(gridLayout);
        contentPanel.setOpaque(false);

        // Backup image panel
        backupPathPanel.setOpaque(false);
        // The fixed size and margins reserve a region of the image for the summary panel, which
        // fills the centre of the remaining area.
        backupPathPanel.setPreferredSize(new Dimension(660,450));
        backupPathPanel.setTopMargin(160);
        backupPathPanel.setLeftMargin(60);
        backupPathPanel.setRightMargin(60);
        backupPathPanel.setLayout(pathLayout);

        // Scroll pane and path info panel
        scrollPane.setBorder(emptyBorder);
        // Both the viewport and the scroll pane are made transparent so that the parent's
        // background shows behind the image.
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        pathInfo.setOpaque(false);

        // Add components
        add(scrollPane, BorderLayout.CENTER);
        scrollPane.getViewport().add(contentPanel);
        // With zero weights and no fill, the image keeps its preferred size and is centred in the
        // viewport rather than stretched.
        contentPanel.add(backupPathPanel, new GridBagConstraints(0,0, 1,1,0.0,0.0,
                                                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                    new Insets(0,0,0,0),0,0));
        backupPathPanel.add(pathInfo, BorderLayout.CENTER);

        // Button panel
        buttonPanel.setOpaque(false);
        // Right alignment puts the USB button first and the help button last, at the right-hand
        // edge.
        buttonLayout.setAlignment(FlowLayout.RIGHT);
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.setBorder(buttonBorder);
        add(buttonPanel, BorderLayout.SOUTH);

        // Usb key button
        buttonPanel.add(usbKeyButton);
        usbKeyButton.setIcon(new ImageIcon(UsbKeyBackupPanel.class.getResource("img/key_usb.png")));
        usbKeyButton.setText(LocalizedStrings.localize("save_data_encryption_key_to_usb_flash_drive"));
        usbKeyButton.setToolTipText(LocalizedStrings.localize("storing_encryption_key_to_usb_flash_drive_tooltip"));
        usbKeyButton.setHandler(new Action() {
            @Override
            public void actionPerformed() {
                BackupKeyStore.saveKeyToUsb();
            }
        });

        // Help button
        buttonPanel.add(helpButton);
        helpButton.setText(LocalizedStrings.localize("_left_bracket_question_right_bracket_"));
        helpButton.setToolTipText(LocalizedStrings.localize("online_help_about_storing_encryption_key_to_usb_flash_drive"));
        helpButton.setHandler(new Action() {
            @Override
            public void actionPerformed() {
                // The page name is appended directly to the configured help address, and no
                // separator is added here.
                BrowserLauncher.openUrl(AppConfig.getHelpUrl() + "usbkey.php");
            }
        });
    }

    @Override
    public void collapse() {
        // The button state is refreshed before the prompt, so its enabled state matches the
        // current key setting.
        updateButtons();
        if(LocalBackupMain.getBooleanValue(".to_save_encryption_key_to_usb_drive")) {
            // The dialog is deferred until pending events are processed, so collapse returns
            // before the user answers.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    int confirm = JOptionPane.showConfirmDialog(UsbKeyBackupPanel.this,
                                            LocalizedStrings.localize("do_you_want_to_save_data_encryption_key_to_usb_flash_drive"),
                                            LocalizedStrings.localize("save_data_encryption_key"),
                                            JOptionPane.YES_NO_OPTION,
                                            JOptionPane.QUESTION_MESSAGE);
                    if(confirm == JOptionPane.YES_OPTION) {
                        BackupKeyStore.saveKeyToUsb();
                    }
                    // The flag is cleared whether the user answers yes, no or closes the dialog,
                    // so the prompt appears only once each time the flag is set.
                    LocalBackupMain.setBooleanValue(".to_save_encryption_key_to_usb_drive", false);
                }
            });            
        }
    }

    @Override
    public void expand() { }

    @Override
    public void refresh() { }

    @Override
    public JPanel getPanel() { return this; }

    /**
     * The encryption key can be saved to a USB drive only when one is set up.
     */
    public void updateButtons() {
        String key = LocalBackupMain.getStringValue("backup.security.key");
        // A null or empty key disables the button, and any non-empty string enables it.
        usbKeyButton.setEnabled(key != null && key.length() > 0);
    }

    public void refreshPathInfo() {
        // Each of these methods only forwards to the matching update on the summary panel.
        pathInfo.updateBackupReport();
    }

    public void savePathInfo() {
        pathInfo.updateSchedule();
    }

    public void loadPathInfo() {
        pathInfo.updateFileCount();
    }

    public void clearPathInfo() {
		pathInfo.updateStorageLabel();
    }
}
