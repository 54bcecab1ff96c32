/*
 * Runs the tray side of the application. The constructor connects to a local backup service
 * through TrayIpcClient, trying up to 100 times at 200 ms intervals and starting the service after
 * the first failed try. It then builds the tray icon and a popup dialog holding TrayMenuPanel, and
 * only after that starts the IPC reader thread. That thread pushes numeric status and status text
 * back through setStatus and setStatusMessage, which swap the icon, toggle menu buttons and
 * forward text to the main frame when one exists. The static notification helpers share one
 * singleton and class-wide throttle state, and notifyFileSaved and notifyTransferMessage lock on
 * that instance, so it must already exist when they are called.
 */
package com.solnorel.application.longcube.tray;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.Messages;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.mediacenter.MediaCenterLocale;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.user.User;
import com.solnorel.application.longcube.mediacenter.ui.MediaCenterMainFrame;
import com.solnorel.ui.AppContext;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class BackupTrayManager {

    /**
     * Singleton, filled by createInstance; getInstance calls createInstance on first use.
     */
    private static BackupTrayManager instance = null;
    private static String monitorOutLogPath = AppConfig.getAppDataDir() + File.separator + "log" + File.separator
            + "monitor_out.log";
    private static String monitorErrLogPath = AppConfig.getAppDataDir() + File.separator + "log" + File.separator
            + "monitor_err.log";
    /**
     * Stays null when the system tray is unsupported; displayTrayMessage checks for that before
     * use.
     */
    TrayIcon trayIcon = null;
    JDialog popupDialog = null;
    TrayMenuPanel trayPanel = null;
    /**
     * Created lazily by showMainFrame and reused afterwards; null until the frame is first
     * requested.
     */
    MediaCenterMainFrame mainFrame = null;
    ImageIcon logoIcon = new ImageIcon(AppConfig.class.getResource("img/LongCube_logo_16.png"));
    ImageIcon activeLogoIcon = new ImageIcon(AppConfig.class.getResource("img/LongCube_logo_16_active.png"));
    /**
     * Receives this manager so the reader thread can call setStatus and setStatusMessage; connect
     * is used before start is called.
     */
    TrayIpcClient ipcThread = new TrayIpcClient(this);
    String statusMessage = "";
    /**
     * Last status code from the service: 1 to 4 select the active icon, and 0 to 5 each map to a
     * start/stop button state in TrayMenuPanel.updateButtons.
     */
    int status = 0;
    // File save notification throttling
    private static boolean showFileTransferNotification = true;
    /**
     * Counts file saves that arrived inside the throttle window; they are added into the next
     * notice that is shown.
     */
    private static int pendingFileCount = 0;
    private static long lastFileNotifyTime = 0;
    private static long lastMessageTime = 0;
    /**
     * Minimum gap between file-saved notices; saves inside the gap are only counted.
     */
    private static long fileNotifyIntervalMs = 20000; // 20 seconds
    private static long messageIntervalMs = 5000; // 5 seconds

    /**
     * Blocks until the service answers, for roughly 20 seconds at most (100 tries at 200 ms), and
     * may end the whole process instead of returning.
     */
    public BackupTrayManager() {
        boolean connected = false;

        // Try to connect to the backup service
        int result = 0;
        // connect returns 1 when the service accepts this tray, 2 when it reports another tray
        // already registered (this process exits), and 0 on any other failure (keep retrying).
        for (int i = 0; i < 100; i++) {
            result = ipcThread.connect();

            if (result == 1) {
                connected = true;

                break;
            } else if (result == 2) {
                System.exit(1);
            } else if (result == 0) {
                // The service is started only once, on the first failure; later iterations just
                // wait for it to come up.
                if (i == 0) {
                    // start service
                    AppConfig.startService();
                }
            }

            // Reached only after a failed try, because success breaks out first, so a successful
            // connection adds no delay.
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                Logger.getLogger(BackupTrayManager.class.getName()).log(Level.INFO, null, ex);
            }
        }

        // All 100 tries failed, so the user is told and the process exits instead of running a
        // tray without a service.
        if (connected == false) {
            JOptionPane.showMessageDialog(null, LocalizedStrings.localize("Failed_to_connect_to_backup_service_"));
            System.exit(1); // Exit without connecting to service
        }

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            Logger.getLogger(BackupTrayManager.class.getName()).log(Level.INFO, null, ex);
        }


        // The tray and menu panel are built before the reader thread starts so that the first
        // STATUS line finds trayPanel set; before then setStatus stores the code without updating
        // buttons or icon.
        setupTray();
        ipcThread.start();
    }

    /**
     * Creates and positions the frame once; later calls only show the existing one.
     */
    public void showMainFrame() {
        if (mainFrame == null) {
            mainFrame = new MediaCenterMainFrame(this, ipcThread);
            AppContext.positionWindow((Window) mainFrame);
        }

        mainFrame.showFrame();
    }

    private void setupTray() {

        // A missing entry means notifications are on; any other value goes through
        // Boolean.parseBoolean, so anything but "true" (any case) turns them off.
        String value = MediaCenterMain.getConfigEntry("show_file_transfer_notification");
        if (value == null) {
            showFileTransferNotification = true;
        } else {
            showFileTransferNotification = Boolean.parseBoolean(value);
        }

        // Without tray support nothing is built, so trayIcon, popupDialog and trayPanel all stay
        // null.
        if (SystemTray.isSupported()) {
            trayIcon = new TrayIcon(logoIcon.getImage());

            try {
                SystemTray.getSystemTray().add(trayIcon);

                // An undecorated, always-on-top dialog serves as a custom right-click menu in
                // place of an AWT PopupMenu.
                popupDialog = new JDialog();
                popupDialog.setUndecorated(true);
                popupDialog.setLayout(new BorderLayout());
                popupDialog.setAlwaysOnTop(true);
                trayPanel = new TrayMenuPanel(popupDialog, ipcThread);
                popupDialog.add(trayPanel, BorderLayout.CENTER);
                popupDialog.pack();


                // Hiding on focus loss closes the menu as soon as the user clicks anywhere else.
                popupDialog.addWindowFocusListener(
                        new WindowFocusListener() {

                            public void windowGainedFocus(WindowEvent e) {
                            }

                            public void windowLostFocus(WindowEvent e) {
                                popupDialog.setVisible(false);

                            }
                        });


                trayIcon.setToolTip(new StringBuilder().append(Messages.getMessage("LongCube")).append(" ").append("3.0.0").toString());
                trayIcon.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseReleased(MouseEvent evt) {
                        // The menu is placed near the bottom-right corner of the default screen.
                        // For example, on a 1920x1080 screen with a 220x180 dialog it goes to
                        // (1920-220-40, 1080-180-50) = (1660, 850).
                        if (evt.isPopupTrigger() || javax.swing.SwingUtilities.isRightMouseButton(evt)) {
                            Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().
                                    getDefaultScreenDevice().getDefaultConfiguration().getBounds();
                            int px = (int) bounds.getMaxX() - popupDialog.getWidth() - 40;
                            int py = (int) bounds.getMaxY() - popupDialog.getHeight() - 50;
                            popupDialog.setLocation(px, py);
                            popupDialog.setVisible(true);
                        } else {
                            // need to check if there's any user accounts before show the main center
                            User[] accounts = MediaCenterMain.getUserStore().getUsers();
                            // With no stored accounts the user is sent to login if a last account
                            // is remembered, otherwise to sign-up. The main frame opens only when
                            // at least one account exists.
                            if (accounts == null || accounts.length == 0) {
                                String recentUser = MediaCenterMain.getConfigEntry("last_login_account");
                                if (recentUser == null) {
                                    MediaCenterMain.showSignUpDialog();
                                } else {
                                    MediaCenterMain.showLoginDialog(recentUser);
                                }
                            } else {
                                showMainFrame();

                            }
                        }
                    }
                });

                // The icon's action event follows the same account check as a left-button release.
                trayIcon.addActionListener(new ActionListener() {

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
                            showMainFrame();

                        }

                    }
                });

            } catch (Exception ex) {
                // A failure anywhere here is only logged, so the tray may be partly built. For
                // example, when trayPanel is still null, setStatus skips its button and icon
                // updates.
                Logger.getLogger(BackupTrayManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }


    }

    /**
     * The code is always stored, but the buttons and icon change only when the menu panel was
     * built.
     */
    public void setStatus(int status) {
        this.status = status;
        if (trayPanel != null) {
            trayPanel.updateButtons(status);
            updateTrayIcon();
        }
    }

    public int getStatus() {
        return status;
    }

    private void updateTrayIcon() {
        // Statuses 1 to 4 show the active logo; 0, 5 and any other value show the normal one.
        if (status == 2 || status == 3
                || status == 4 || status == 1) {
            // active icon
            trayIcon.setImage(activeLogoIcon.getImage());
        } else {
            trayIcon.setImage(logoIcon.getImage());
        }
    }

    /**
     * The text is stored and pushed to the main frame only if that frame was already created; it
     * does not create one.
     */
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        if (BackupTrayManager.getInstance().mainFrame != null) {
            BackupTrayManager.getInstance().mainFrame.displayStatusMsg(statusMessage);
        }
    }

    public void refreshAccountUI() {
        if (mainFrame != null) {
            mainFrame.updateAccountUI();
        }
    }

    /**
     * Unlike refreshAccountUI, this creates and shows the frame when it is missing, so callers get
     * a visible window as a side effect.
     */
    public MediaCenterMainFrame getMainFrame() {
        if (mainFrame == null) {
            showMainFrame();
        }

        return mainFrame;
    }

    public static BackupTrayManager getInstance() {
        if (instance == null) {
            createInstance();
        }

        return instance;
    }

    /**
     * Does nothing when no tray icon exists, for example when the tray is unsupported or its setup
     * failed.
     */
    public void displayTrayMessage(String caption, String text, TrayIcon.MessageType type) {
        if (trayIcon != null) {
            trayIcon.displayMessage(caption, text, type);
        }
    }

    // Static helper methods for throttled notifications
    
    public static void showTrayNotification(String title, String message, TrayIcon.MessageType type) {
        BackupTrayManager.getInstance().displayTrayMessage(title, message, type);
    }
    
    /**
     * Saves the setting under the same key setupTray reads, so the choice survives a restart.
     */
    public static void setShowFileTransferNotification(boolean show) {
        showFileTransferNotification = show;
        MediaCenterMain.setConfigEntry("show_file_transfer_notification", Boolean.toString(show));
    }
    
    public static boolean isShowFileTransferNotification() {
        return showFileTransferNotification;
    }
    
    /**
     * The first save more than 20 s after the last notice produces one notice counting itself plus
     * the saves held back since then. With the last notice at t=0, saves at 5 s and 12 s raise the
     * count to 2 silently; a save at 25 s makes it 3, shows "3 files…", and resets the count.
     * While notifications are off, saves are not counted at all.
     */
    public static void notifyFileSaved(String filePath) {
        synchronized (instance) {
            if (showFileTransferNotification) {
                long currentTime = System.currentTimeMillis();

                if (currentTime - lastFileNotifyTime > fileNotifyIntervalMs) {
                    pendingFileCount++;
                    String message;
                    
                    // A count of 1 picks the singular string; any larger count picks the plural
                    // one.
                    if (pendingFileCount == 1) {
                        message = pendingFileCount + MediaCenterLocale.getString("_file_was_saved_to_your_LongCube_folder_");
                    } else {
                        message = pendingFileCount + MediaCenterLocale.getString("_files_were_saved_to_your_LongCube_folder_");
                    }
                    
                    showTrayNotification(Messages.getMessage("LongCube"), message, TrayIcon.MessageType.NONE);
                    if (BackupTrayManager.getInstance().mainFrame != null) {
                        BackupTrayManager.getInstance().mainFrame.displayStatusMsg(message);
                    }
                    pendingFileCount = 0;
                    lastFileNotifyTime = currentTime;
                } else {
                    pendingFileCount++;
                }
            }
        }
    }
    
    /**
     * Messages that arrive within 5 s of the last shown one are dropped rather than queued, and
     * unlike file saves nothing is counted.
     */
    public static void notifyTransferMessage(String message) {
        synchronized (instance) {
            if (showFileTransferNotification) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastMessageTime > messageIntervalMs) {
                    showTrayNotification(Messages.getMessage("LongCube"), message, TrayIcon.MessageType.NONE);
                    if (BackupTrayManager.getInstance().mainFrame != null) {
                        BackupTrayManager.getInstance().mainFrame.displayStatusMsg(message);
                    }
                    lastMessageTime = currentTime;
                }
            }
        }
    }
    
    /**
     * Ignores both the throttle and the show-notification setting, and always shows the message.
     */
    public static void showStatusNotification(String message){
         BackupTrayManager.showTrayNotification(Messages.getMessage("LongCube"), message, TrayIcon.MessageType.NONE);
         if (BackupTrayManager.getInstance().mainFrame != null) {
            BackupTrayManager.getInstance().mainFrame.displayStatusMsg(message);
        }
    }
    
    /**
     * Assigns the singleton without checking for an existing one. Because the constructor may call
     * System.exit, the startup balloon appears only after a successful connection.
     */
    public static void createInstance() {
        instance = new BackupTrayManager();
        showTrayNotification(Messages.getMessage("LongCube"),
                MediaCenterLocale.getString("Long_Cube_is_running_Click_this_icon_to_go_to_the_LongCube_folder_or_right_click_on_it_to_launch_the_control_center_"),
                TrayIcon.MessageType.NONE);
    }
}
