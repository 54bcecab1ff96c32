/*
 * Builds the contents of the tray's popup dialog: a backup group (start, stop, open backup
 * center), an application group (control center, open folder, exit) and a file-notification
 * checkbox. Backup buttons send commands through the shared TrayIpcClient and hide the dialog.
 * updateButtons, called from BackupTrayManager.setStatus, enables start and stop according to the
 * service status code. initLayout must run before initButtons, because initButtons fills the
 * panels and checkbox that initLayout creates. The checkbox writes through to BackupTrayManager's
 * static notification setting.
 */
package com.solnorel.application.longcube.tray;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.Messages;
import com.solnorel.application.longcube.mediacenter.MediaCenterLocale;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.user.User;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TrayMenuPanel extends JPanel {

    JPanel backupButtonPanel = new JPanel();
    JPanel appButtonPanel = new JPanel();
    JButton openBackupCenterButton = null;
    JButton startBackupButton = null;
    JButton stopBackupButton = null;
    JButton showControlCenterButton = null;
    JButton openFolderButton = null;
    JButton exitButton = null;
    /**
     * The hosting popup dialog; actions hide it after they run.
     */
    JDialog dialog = null;
    TrayIpcClient ipcClient = null;
    private JPanel southPanel;
    private JPanel centerPanel;
    private JPanel northPanel;
    private JCheckBox showNotificationCheckBox;

    public TrayMenuPanel(JDialog dialog, TrayIpcClient client) {
        this.dialog = dialog;
        this.ipcClient = client;
        initLayout();
        initButtons();

    }

    /**
     * Gives buttons a hover look. The idle border is an EmptyBorder with the same insets as the
     * hover border (1 line plus 5,20,5,40 empty, so 6,21,6,41), which lets the border swap on
     * rollover without resizing the button or shifting its text.
     */
    public static JButton createButton(String label) {
        final JButton btn = new JButton(label);

        final Border border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(120, 174, 229)), BorderFactory.createEmptyBorder(5, 20, 5, 40));
        Insets bi = border.getBorderInsets(btn);
        final EmptyBorder eb = new EmptyBorder(bi);
        btn.setBorder(eb);

        btn.setFocusPainted(false);
        btn.setContentAreaFilled(false);
        // With content-area filling off but opacity on, the background set in the listener is
        // painted as a flat fill instead of the look-and-feel button face.
        btn.setOpaque(true);
        // Model change events fire for press, arm and rollover alike, so each event re-checks
        // rollover to pick the border and background.
        btn.getModel().addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                ButtonModel model = (ButtonModel) e.getSource();

                if (model.isRollover()) {
                    btn.setBorder(border);
                    btn.setBackground(new Color(209, 226, 242));
                } else {
                    btn.setBorder(eb);
                    btn.setBackground(new Color(240, 240, 240));
                }
            }
        });



        return btn;

    }

    private void initButtons() {
        showNotificationCheckBox.setText(MediaCenterLocale.getString("Show_file_transfer_notification"));
        // The item listener added in initLayout is already attached, so when the setting is true
        // this selection fires it and writes the same value back to config.
        showNotificationCheckBox.setSelected(BackupTrayManager.isShowFileTransferNotification());

        openBackupCenterButton = createButton(MediaCenterLocale.getString("Open_backup_center"));
        openBackupCenterButton.setHorizontalAlignment(SwingConstants.LEFT);
        openBackupCenterButton.setFocusable(false);
        openBackupCenterButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ipcClient.showBackupCenter();
                dialog.setVisible(false);
            }
        });

        startBackupButton = createButton(MediaCenterLocale.getString("Start_backup"));
        startBackupButton.setHorizontalAlignment(SwingConstants.LEFT);
        startBackupButton.setFocusable(false);
        startBackupButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ipcClient.startLocalBackup();
                dialog.setVisible(false);
            }
        });

        stopBackupButton = createButton(MediaCenterLocale.getString("Stop_backup"));
        stopBackupButton.setHorizontalAlignment(SwingConstants.LEFT);
        stopBackupButton.setFocusable(false);
        stopBackupButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ipcClient.stopLocalBackup();
                dialog.setVisible(false);
            }
        });

        showControlCenterButton = createButton(MediaCenterLocale.getString("Show_Control_Center"));
        showControlCenterButton.setHorizontalAlignment(SwingConstants.LEFT);
        showControlCenterButton.setFocusable(false);
        showControlCenterButton.addActionListener(new ActionListener() {

            // Applies the same account check as the tray icon clicks before opening the main
            // frame.
            public void actionPerformed(ActionEvent e) {
                 // need to check if there's any user accounts before show the main center
                User[] accounts = MediaCenterMain.getUserStore().getUsers();
                if (accounts == null || accounts.length == 0) {
                    String recentUser = MediaCenterMain.getConfigEntry("last_login_account");
                    if (recentUser == null) {
                        MediaCenterMain.showSignUpDialog();
                    } else {
                        MediaCenterMain.showLoginDialog(recentUser);
                    }
                } else {
                    // Goes through the singleton because this panel keeps no reference to its
                    // manager.
                    BackupTrayManager.getInstance().showMainFrame();

                }
            }
        });


        openFolderButton = createButton(MediaCenterLocale.getString("Open_LongCube_Folder"));
        openFolderButton.setHorizontalAlignment(SwingConstants.LEFT);
        openFolderButton.setFocusable(false);
        openFolderButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                try {
                    // Opens the media-center data directory in the platform file browser; an
                    // IOException is only logged.
                    Desktop.getDesktop().open(new File(AppConfig.getMediaCenterDataDir()));
                } catch (IOException ex) {
                    Logger.getLogger(TrayMenuPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        exitButton = createButton(MediaCenterLocale.getString("Exit_LongCube"));
        exitButton.setHorizontalAlignment(SwingConstants.LEFT);
        exitButton.setFocusable(false);
        exitButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The menu is hidden first so it does not stay on top of the confirmation dialog.
                dialog.setVisible(false);
                int apply = JOptionPane.showConfirmDialog(null,
                        MediaCenterLocale.getString("Do_you_really_want_to_close_LongCube_"),
                        Messages.getMessage("LongCube"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                if (apply == JOptionPane.YES_OPTION) {
                    // BYE is sent and the reader loop flagged to stop, but System.exit ends the
                    // process whether or not the thread has noticed.
                    ipcClient.sendBye();
                    ipcClient.requestStop();
                    System.exit(0);
                }

            }
        });


        // setup the panels
        backupButtonPanel.setLayout(new GridLayout(0, 1));
        backupButtonPanel.add(startBackupButton);
        backupButtonPanel.add(stopBackupButton);
        // Stop starts disabled until a status update enables it.
        stopBackupButton.setEnabled(false);
        backupButtonPanel.add(openBackupCenterButton);


        appButtonPanel.setLayout(new GridLayout(0, 1));
        appButtonPanel.add(showControlCenterButton);
        appButtonPanel.add(openFolderButton);
        appButtonPanel.add(exitButton);


        northPanel.add(backupButtonPanel, BorderLayout.CENTER);
        centerPanel.add(appButtonPanel, BorderLayout.CENTER);

    }

    /**
     * 0 enables start only, 2 enables stop only, 5 enables both, and 1, 3 and 4 disable both; any
     * other code leaves the buttons as they are.
     */
    public void updateButtons(int status) {
        switch (status) {
            case 0:
                startBackupButton.setEnabled(true);
                stopBackupButton.setEnabled(false);
                break;
            case 1:
                startBackupButton.setEnabled(false);
                stopBackupButton.setEnabled(false);
                break;
            case 2:
                startBackupButton.setEnabled(false);
                stopBackupButton.setEnabled(true);
                break;
            case 3:
                startBackupButton.setEnabled(false);
                stopBackupButton.setEnabled(false);
                break;
            case 4:
                startBackupButton.setEnabled(false);
                stopBackupButton.setEnabled(false);
                break;
            case 5:
                startBackupButton.setEnabled(true);
                stopBackupButton.setEnabled(true);
                break;
        }
    }

    /**
     * Creates the three panels and the checkbox that initButtons later fills; the checkbox
     * listener is attached here, before initButtons sets its initial state.
     */
    private void initLayout() {
        centerPanel = new JPanel();
        southPanel = new JPanel();
        showNotificationCheckBox = new JCheckBox();
        northPanel = new JPanel();

        setBorder(BorderFactory.createLineBorder(new Color(153, 153, 153)));
        setLayout(new BorderLayout());

        centerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(204, 204, 204)), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        centerPanel.setLayout(new BorderLayout());
        add(centerPanel, BorderLayout.CENTER);

        southPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(204, 204, 204)), BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        southPanel.setMinimumSize(new Dimension(200, 36));
        southPanel.setName(""); // NOI18N
        southPanel.setPreferredSize(new Dimension(200, 36));
        southPanel.setLayout(new BorderLayout(10, 10));

        // This text is replaced by the localized string in initButtons.
        showNotificationCheckBox.setText("Show file notification");
        showNotificationCheckBox.setFocusPainted(false);
        showNotificationCheckBox.setFocusable(false);
        showNotificationCheckBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent evt) {
                onNotificationToggled(evt);
            }
        });
        southPanel.add(showNotificationCheckBox, BorderLayout.PAGE_START);

        add(southPanel, BorderLayout.SOUTH);

        northPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        northPanel.setLayout(new BorderLayout());
        add(northPanel, BorderLayout.PAGE_START);
    }

    /**
     * Reads the checkbox's current state rather than the event, so each toggle saves whatever the
     * box now shows.
     */
    private void onNotificationToggled(ItemEvent evt) {
        BackupTrayManager.setShowFileTransferNotification(showNotificationCheckBox.isSelected());
    }
}
