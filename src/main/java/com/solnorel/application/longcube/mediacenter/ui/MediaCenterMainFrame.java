/*
 * Builds and runs the main control-center window: initComponents lays out a blue top bar with the
 * account area and a settings gear, a center area with a banner and a two-by-two grid of shortcut
 * panels, and a bottom status line. customizeComponents then replaces the built-in English texts
 * with localized ones, wires each shortcut and the logout link to its action, and fills the
 * account area through updateAccountUI. A java.util.Timer started in the constructor repeatedly
 * runs ClearStatusTask, which blanks the status line once the last displayStatusMsg call is older
 * than the timeout; the two share lastStatusUpdateTime.
 */
package com.solnorel.application.longcube.mediacenter.ui;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.Messages;
import com.solnorel.application.longcube.mediacenter.MediaCenterLocale;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.user.User;
import com.solnorel.application.longcube.tray.BackupTrayManager;
import com.solnorel.application.longcube.tray.TrayIpcClient;
import com.solnorel.ui.Action;
import com.solnorel.ui.LinkLabel;
import com.solnorel.ui.TaskHeaderPanel;
import com.solnorel.ui.AppContext;
import com.solnorel.util.BrowserLauncher;

import java.awt.Desktop;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class MediaCenterMainFrame extends javax.swing.JFrame {

    /**
     * Window icon; getIconImage returns it, and because field initializers run before the
     * constructor body, it is loaded before initComponents calls setIconImage.
     */
    ImageIcon iconImage = new ImageIcon(MediaCenterMain.class.getResource("img/LongCube_logo_48.png"));


    ImageIcon longCubeFolderImage = new ImageIcon(MediaCenterMain.class.getResource("img/longcube_folder.png"));
    ImageIcon longCubeAppImage = new ImageIcon(MediaCenterMain.class.getResource("img/longcube_app.png"));
    ImageIcon onlineHelpImage = new ImageIcon(MediaCenterMain.class.getResource("img/online_help.png"));
    ImageIcon backupImage = new ImageIcon(MediaCenterMain.class.getResource("img/backup.png"));

    /**
     * The four shortcut tiles; customizeComponents sets their text, icon and action, then adds
     * them to shortcutPanel in this same order.
     */
    TaskHeaderPanel longCubeFolderLink = new TaskHeaderPanel();
    TaskHeaderPanel installMobileAppLink = new TaskHeaderPanel();
    TaskHeaderPanel openBackupCenterLink = new TaskHeaderPanel();
    TaskHeaderPanel helpLink = new TaskHeaderPanel();

    /**
     * Shown only while a user exists; updateAccountUI adds it to or removes it from
     * accountButtonPanel.
     */
    LinkLabel logoutLink = new LinkLabel();

    /**
     * Receives the request to open the backup center; longCubeTray is kept from the constructor.
     */
    TrayIpcClient ipcThread = null;
    BackupTrayManager longCubeTray = null;

    /**
     * Timer thread that runs ClearStatusTask; each run schedules the next, so one task is pending
     * at a time.
     */
    private Timer timer;
    /**
     * Milliseconds; 20000 ms is both the gap between checks and the age after which a status
     * message is cleared.
     */
    private long timeout = 20000;
    /**
     * Time of the last displayStatusMsg call, 0 before any, so a check made before the first
     * message always passes the age test.
     */
    private long lastStatusUpdateTime = 0;

    /**
     * Order matters: initComponents creates the Swing components that customizeComponents then
     * configures, and the clearing cycle starts only after both, with its first check one timeout
     * later.
     */
    public MediaCenterMainFrame(BackupTrayManager longCubeTray, TrayIpcClient ipcClient) {
        this.ipcThread = ipcClient;
        this.longCubeTray = longCubeTray;
        initComponents();
        customizeComponents();
        timer = new Timer();
        timer.schedule(new ClearStatusTask(), timeout);
    }

    private void customizeComponents() {
        // Replaces the plain title set in initComponents with the localized product name plus a
        // fixed version string.
        this.setTitle(Messages.getMessage("LongCube") + " " + "3.0.0");

        logoutLink.setNormalColor("#FFFFFF");
        logoutLink.setHoverColor("#FFFFFF");
        logoutLink.setPressedColor("#FFFFFF");
        logoutLink.setText(MediaCenterLocale.getString("Log_out"));
        logoutLink.setToolTipText(MediaCenterLocale.getString("Log_out_your_LongCube_account_"));
        // Logout asks for confirmation; only Yes logs out, refreshes the account area, hides this
        // window and opens the next dialog.
        logoutLink.setHandler(new Action() {
            @Override
            public void actionPerformed() {
                int iff = JOptionPane.showConfirmDialog(null, MediaCenterLocale.getString("Do_you_really_want_to_sign_out_your_LongCube_account_"), Messages.getMessage("LongCube"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (iff == JOptionPane.YES_OPTION) {
                    MediaCenterMain.logout();
                    updateAccountUI();
                    setVisible(false);
                    // A stored last_login_account selects the login dialog prefilled with that
                    // email; without one the sign-up dialog opens instead.
                    String lastLoginEmail = MediaCenterMain.getConfigEntry("last_login_account");
                    if (lastLoginEmail == null) {
                        MediaCenterMain.showSignUpDialog();
                    } else {
                        MediaCenterMain.showLoginDialog(lastLoginEmail);
                    }
                }
            }
        });
        longCubeFolderLink.setTitle(MediaCenterLocale.getString("Open_LongCube_Folder"));
        longCubeFolderLink.setIcon(longCubeFolderImage);
        longCubeFolderLink.setDescription(MediaCenterLocale.getString("Open_LongCube_folder_in_Windows_Explorer_"));
        longCubeFolderLink.applyTheme(new Action() {
            @Override
            public void actionPerformed() {
                try {
                    // Opens the media center data folder with the system file manager; an
                    // IOException is only logged.
                    Desktop.getDesktop().open(new File(AppConfig.getMediaCenterDataDir()));
                } catch (IOException ex) {
                    Logger.getLogger(MediaCenterMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        installMobileAppLink.setTitle(MediaCenterLocale.getString("Install_Mobile_App"));
        installMobileAppLink.setIcon(longCubeAppImage);
        installMobileAppLink.setDescription(MediaCenterLocale.getString("Install_LongCube_mobile_app_in_iPhone_and_Android_devices_"));
        installMobileAppLink.applyTheme(new Action() {
            @Override
            public void actionPerformed() {
                // Opens the mobile app install page under the product URL in the browser.
                BrowserLauncher.openUrl(AppConfig.PRODUCT_URL + "install-app.php");
            }
        });
        openBackupCenterLink.setTitle(MediaCenterLocale.getString("Open_backup_center"));
        openBackupCenterLink.setIcon(backupImage);
        openBackupCenterLink.setDescription(MediaCenterLocale.getString("Open_LongCube_Backup_Control_Center"));
        openBackupCenterLink.applyTheme(new Action() {
            @Override
            public void actionPerformed() {
                // Delegates to the tray IPC client; this window does not open the backup center
                // itself.
                ipcThread.showBackupCenter();
            }
        });
        helpLink.setTitle(MediaCenterLocale.getString("Online_Help"));
        helpLink.setIcon(onlineHelpImage);
        helpLink.setDescription(MediaCenterLocale.getString("Find_help_information_in_LongCube_website"));
        helpLink.applyTheme(new Action() {
            @Override
            public void actionPerformed() {
                BrowserLauncher.openUrl(AppConfig.getHelpUrl());
            }
        });

        // With the 2x2 grid from initComponents, the first row holds folder and mobile app, the
        // second backup center and help.
        shortcutPanel.add(longCubeFolderLink);
        shortcutPanel.add(installMobileAppLink);
        shortcutPanel.add(openBackupCenterLink);
        shortcutPanel.add(helpLink);

        // Overwrites the English menu texts set in initComponents with localized ones.
        sendFeedbackMenuItem.setText(MediaCenterLocale.getString("send_feedback"));
        checkForUpdatesMenuItem.setText(MediaCenterLocale.getString("Check_for_new_version"));

        // Replaces the Arial font with the localized default font name, keeping bold at 24 points.
        logoLabel.setFont(new java.awt.Font(Messages.getMessage("default_font_name"), 1, 24));
        logoLabel.setText(MediaCenterLocale.getString("LongCube_Control_Center"));

        updateAccountUI();
    }

    /**
     * Shows the first stored user's email and the logout link, or a not-logged-in text when the
     * user store returns null or an empty array.
     */
    public void updateAccountUI() {
        User[] users = MediaCenterMain.getUserStore().getUsers();
        if (users == null || users.length == 0) {
            accountButtonPanel.remove(logoutLink);
            accountLabel.setText(MediaCenterLocale.getString("Not_logged_in_yet_"));

        } else {
            // Container.add first detaches logoutLink from any parent, so repeated calls do not
            // duplicate it; remove on an absent child does nothing.
            accountButtonPanel.add(logoutLink);
            accountLabel.setText(users[0].getEmail());
        }
    }

    /**
     * Called from the timer thread by ClearStatusTask.
     */
    private void clearStatus() {
        this.statusLabel.setText("");
    }

    // Clears the status bar once no new message arrived within the timeout, then reschedules itself.
    class ClearStatusTask extends TimerTask {

        /**
         * Example: a message shown at 30 s and checked at 40 s is only 10 s old, so it stays; at
         * the check at 60 s it is 30 s old and is cleared, so a message stays between one and two
         * timeouts.
         */
        @Override
        public void run() {
            if (System.currentTimeMillis() - lastStatusUpdateTime > timeout) {
                clearStatus();
            }

            // Rescheduling after the check keeps the cycle going; dropping it would stop all
            // clearing after the first run.
            timer.schedule(new ClearStatusTask(), timeout);
        }
    }

    /**
     * Builds the component tree with hard-coded English texts that customizeComponents later
     * replaces; pack sizes the frame to its 800 by 650 preferred size.
     */
    private void initComponents() {

        settingPopupMenu = new javax.swing.JPopupMenu();
        sendFeedbackMenuItem = new javax.swing.JMenuItem();
        checkForUpdatesMenuItem = new javax.swing.JMenuItem();
        topPanel = new javax.swing.JPanel();
        logoLabel = new javax.swing.JLabel();
        accountPanel = new javax.swing.JPanel();
        accountLabel = new javax.swing.JLabel();
        accountButtonPanel = new javax.swing.JPanel();
        settingsLabel = new javax.swing.JLabel();
        centerPanel = new javax.swing.JPanel();
        centerTopPanel = new javax.swing.JPanel();
        shortcutPanel = new javax.swing.JPanel();
        howItWorksLabel = new javax.swing.JLabel();
        bottomPanel = new javax.swing.JPanel();
        statusLabel = new javax.swing.JLabel();

        settingPopupMenu.setToolTipText("");

        sendFeedbackMenuItem.setText("Send feedback");
        sendFeedbackMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendFeedbackMenuItemActionPerformed(evt);
            }
        });
        settingPopupMenu.add(sendFeedbackMenuItem);

        checkForUpdatesMenuItem.setText("Check for updates");
        checkForUpdatesMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkForUpdatesMenuItemActionPerformed(evt);
            }
        });
        settingPopupMenu.add(checkForUpdatesMenuItem);

        setTitle("LongCube");
        setBackground(new java.awt.Color(231, 238, 243));
        // Calls the overridden getIconImage, so the window icon is the logo loaded in iconImage.
        setIconImage(getIconImage());
        setPreferredSize(new java.awt.Dimension(800, 650));
        setResizable(false);

        topPanel.setBackground(new java.awt.Color(55, 155, 233));
        topPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(20, 10, 20, 10));
        topPanel.setPreferredSize(new java.awt.Dimension(482, 65));
        topPanel.setLayout(new java.awt.BorderLayout());

        logoLabel.setFont(new java.awt.Font("Arial", 1, 24)); // NOI18N
        logoLabel.setForeground(new java.awt.Color(255, 255, 255));
        logoLabel.setText("LongCube Control Center");
        topPanel.add(logoLabel, java.awt.BorderLayout.WEST);

        accountPanel.setMinimumSize(new java.awt.Dimension(0, 0));
        accountPanel.setOpaque(false);
        accountPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 10, 0));

        accountLabel.setForeground(new java.awt.Color(255, 255, 255));
        accountLabel.setText("Account");
        accountPanel.add(accountLabel);

        accountButtonPanel.setOpaque(false);
        // One row and any number of columns, so the logout link sits in a single row.
        accountButtonPanel.setLayout(new java.awt.GridLayout(1, 0, 10, 10));
        accountPanel.add(accountButtonPanel);

        settingsLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/solnorel/application/longcube/mediacenter/img/setting-gear_16.png"))); // NOI18N
        settingsLabel.setPreferredSize(new java.awt.Dimension(16, 24));
        settingsLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                settingsLabelMousePressed(evt);
            }
        });
        accountPanel.add(settingsLabel);

        topPanel.add(accountPanel, java.awt.BorderLayout.LINE_END);

        getContentPane().add(topPanel, java.awt.BorderLayout.PAGE_START);

        centerPanel.setBackground(new java.awt.Color(255, 255, 255));
        centerPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
        centerPanel.setLayout(new java.awt.BorderLayout());

        centerTopPanel.setOpaque(false);
        centerTopPanel.setLayout(new java.awt.GridBagLayout());

        shortcutPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(30, 10, 10, 10));
        shortcutPanel.setMinimumSize(new java.awt.Dimension(700, 250));
        shortcutPanel.setOpaque(false);
        shortcutPanel.setPreferredSize(new java.awt.Dimension(700, 250));
        // Two rows by two columns with 10 px horizontal and 5 px vertical gaps, holding the four
        // shortcut tiles.
        shortcutPanel.setLayout(new java.awt.GridLayout(2, 2, 10, 5));
        // GridBagLayout with default constraints keeps the 700 by 250 grid at its preferred size,
        // centered in the free space.
        centerTopPanel.add(shortcutPanel, new java.awt.GridBagConstraints());

        centerPanel.add(centerTopPanel, java.awt.BorderLayout.CENTER);

        howItWorksLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        howItWorksLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/solnorel/application/longcube/mediacenter/img/LongCube_2.0_sw.png"))); // NOI18N
        centerPanel.add(howItWorksLabel, java.awt.BorderLayout.PAGE_START);

        getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

        // A 1-pixel gray top line separates the status bar, with 5 px of left padding for the
        // text.
        bottomPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createMatteBorder(1, 0, 0, 0, new java.awt.Color(204, 204, 204)), javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 0)));
        bottomPanel.setLayout(new java.awt.BorderLayout());

        statusLabel.setBackground(new java.awt.Color(231, 238, 243));
        statusLabel.setMinimumSize(new java.awt.Dimension(10, 26));
        statusLabel.setOpaque(true);
        statusLabel.setPreferredSize(new java.awt.Dimension(10, 26));
        bottomPanel.add(statusLabel, java.awt.BorderLayout.CENTER);

        getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);

        pack();
    }

    private void settingsLabelMousePressed(java.awt.event.MouseEvent evt) {
        // Shows the settings menu anchored to the gear label, offset 16 px down from its top-left
        // corner.
        this.settingPopupMenu.show(this.settingsLabel, 0, 16);
    }

    private void sendFeedbackMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        BrowserLauncher.openUrl(AppConfig.PRODUCT_URL + "contact.php");
    }

    private void checkForUpdatesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        AppConfig.startUpdateCheck(false);
    }

    public void showFrame() {
        AppContext.bringToFront(this);
    }

    private javax.swing.JPanel accountButtonPanel;
    private javax.swing.JLabel accountLabel;
    private javax.swing.JPanel accountPanel;
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JPanel centerPanel;
    private javax.swing.JPanel centerTopPanel;
    private javax.swing.JMenuItem checkForUpdatesMenuItem;
    private javax.swing.JLabel howItWorksLabel;
    private javax.swing.JLabel logoLabel;
    private javax.swing.JMenuItem sendFeedbackMenuItem;
    private javax.swing.JPopupMenu settingPopupMenu;
    private javax.swing.JLabel settingsLabel;
    private javax.swing.JPanel shortcutPanel;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JPanel topPanel;


    /**
     * Sets text and tooltip together, so a message too long for the bar can be read by hovering;
     * the timestamp makes ClearStatusTask keep it for at least one full timeout.
     */
    public void displayStatusMsg(String msg) {
        this.statusLabel.setText(msg);
        this.statusLabel.setToolTipText(msg);

        lastStatusUpdateTime = System.currentTimeMillis();
    }

    @Override
    public Image getIconImage() {
        return iconImage.getImage();
    }

}
