/*
 * Holds application-wide values and helpers as static members. These are paths under the user's
 * home, the product web addresses, version strings, a shared XML settings store, launchers for the
 * companion executables and Swing font helpers. Each path getter builds its string from the
 * user.home property on the first call and caches it in a static field. The settings store is
 * built during class initialization from getAppDataDir. The four synchronized settings methods
 * lock on the class, so calls on that store from different threads run one at a time.
 */
package com.solnorel.application.longcube;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.update.UpdateCheckThread;
import com.solnorel.util.FileUtil;
import com.solnorel.xml.XmlConfig;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Enumeration;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class AppConfig {

    // The setting points the product's web pages and update check at another host, e.g. a stand-in on this machine.
    public static final String PRODUCT_DOMAIN =
        System.getProperty("longcube.product_domain", Messages.getMessage("product_domain"));
    public static final String PRODUCT_URL = "http://" + PRODUCT_DOMAIN + "/";

    private static String helpUrl = PRODUCT_URL + "help/";

    public static final String VERSION = "3.0.0";
    public static final String BUILD_NUMBER = "1";

    public static final String APP_DIR_NAME = ".longcube";
    public static final String BACKUP_DIR_NAME =
        APP_DIR_NAME + File.separator + "backup";
    private static final String LOCAL_BACKUP_DIR_NAME =
        BACKUP_DIR_NAME + File.separator + "local";
    public static final String MEDIA_CENTER_DIR_NAME =
        APP_DIR_NAME + File.separator + "media_center";

    /**
     * These are declared above settings, so their null initializers run before settings is built,
     * and the value that call caches is kept rather than cleared.
     */
    private static String appDataDirCache = null;
    private static String mediaCenterDirCache = null;
    private static String backupDirCache = null;
    private static String localBackupRootCache = null;

    /**
     * This is created when AppConfig is initialized, so the file path is fixed from user.home at
     * that moment, and later changes to the property do not move it.
     */
    private static XmlConfig settings =
        new XmlConfig("ipc_setting", getAppDataDir() + File.separator +
                      AppConstants.IPC_XML_FILE);

    public AppConfig() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getBuildNumber() {
        return BUILD_NUMBER;
    }

    public static String getMediaCenterDataDir() {
        return MediaCenterMain.getMediaCenterDataDirectory();
    }

    /**
     * With a home of /home/u on a system using /, the result is /home/u/.longcube, computed once
     * and then reused.
     */
    public static String getAppDataDir() {
        if (appDataDirCache == null) {
            String userHome = System.getProperty("user.home");
            appDataDirCache = userHome + File.separator + APP_DIR_NAME;
        }
        return appDataDirCache;
    }

    public static String getMediaCenterDir() {
        if (mediaCenterDirCache == null) {
            String userHome = System.getProperty("user.home");
            mediaCenterDirCache = userHome + File.separator + MEDIA_CENTER_DIR_NAME;
        }
        return mediaCenterDirCache;
    }

    private static String localBackupPathCache = null;

    /**
     * getLocalBackupRoot builds the same path, home plus .longcube/backup/local, but caches it in
     * its own field.
     */
    public static String getLocalBackupDir() {
        if (localBackupPathCache == null) {
            String userHome = System.getProperty("user.home");
            localBackupPathCache =
                    userHome + File.separator + LOCAL_BACKUP_DIR_NAME;
        }
        return localBackupPathCache;
    }


    public static String getBackupDir() {
        if (backupDirCache == null) {
            String userHome = System.getProperty("user.home");
            backupDirCache =
                    userHome + File.separator + BACKUP_DIR_NAME;
        }
        return backupDirCache;
    }

    public static String getLocalBackupRoot() {
        if (localBackupRootCache == null) {
            String userHome = System.getProperty("user.home");
            localBackupRootCache =
                    userHome + File.separator + LOCAL_BACKUP_DIR_NAME;

        }
        return localBackupRootCache;
    }

    public static String getHelpUrl() {
        return helpUrl;
    }

    public static synchronized void saveSettings() {
        settings.reload();
    }

    public static synchronized void loadSettings() {
        settings.save();
    }

    public static synchronized void setSetting(String name , String value) {
        settings.setValue(name, value);
    }

    public static synchronized String getSetting (String name) {
        return settings.getString(name);
    }

    /**
     * Runtime.exec splits the command string on whitespace, so the program LongCubeBackup.exe gets
     * the single argument -b, and the operating system locates the bare name. The method returns
     * true as soon as the process is launched, without waiting for the backup to finish. It
     * returns false after the user dismisses the error dialog.
     */
    public static boolean startBackupProcess() {
        String longCubeBackup = "LongCubeBackup.exe -b";

        try {
            System.err.println("Starting backup...");
            Runtime.getRuntime().exec(longCubeBackup);
            System.err.println("Backup started.");
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null,
                    Messages.getMessage("failed_to_launch_backup"),
                    Messages.getMessage("longcube_backup_error"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Unlike startBackupProcess, a failure is only reported, and callers get no result.
     */
    public static void startBackupCenter() {
        String backupCenter = "LongCubeBackup.exe";

        try {
            System.err.println("Launching backup center...");
            Runtime.getRuntime().exec(backupCenter);
            System.err.println("Backup center launched.");
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null,
                    Messages.getMessage("failed_to_launch_backup_center"),
                    Messages.getMessage("longcube_backup_error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void startLongCube() {
        String longCubeMonitor = "LongCube.exe";

        try {
            System.err.println("Starting LongCube...");
            Runtime.getRuntime().exec(longCubeMonitor);
            System.err.println("Monitor started.");
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null,
                    Messages.getMessage("failed_to_start_longcube_monitor"),
                    Messages.getMessage("longcube_error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * This is the only launcher that ends the program on failure: the modal dialog blocks until
     * dismissed, and then System.exit(1) stops the JVM.
     */
    public static void startService() {
        String program = "LongCubeService.exe";

        try {
            System.err.println("Starting service...");
            Runtime.getRuntime().exec(program);
            System.err.println("Service started.");
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null,
                    Messages.getMessage("failed_to_start_longCube_service"),
                    Messages.getMessage("longcube_error"),
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    public static void onStartup() {
    }

    public static void onShutdown() {
    }

    /**
     * Each call starts a new thread and returns at once, passing the flag to the thread unchanged.
     */
    public static void startUpdateCheck(boolean manuallyTriggered) {
        UpdateCheckThread updateCheckThread =
            new UpdateCheckThread(manuallyTriggered);
        updateCheckThread.start();
    }

    /**
     * Only entries whose current value is a FontUIResource, as look-and-feel font defaults are,
     * are replaced; all other values are left alone. Components created before the call keep the
     * fonts they already picked up.
     */
    public static void applyDefaultFont(Font font) {
        FontUIResource fres = new FontUIResource(font);
        for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements(); ) {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);
            if (value instanceof FontUIResource) {
                UIManager.put(key, fres);
            }
        }
    }

    /**
     * Family names are compared exactly and case-sensitively, so Arial matches but arial does not,
     * and a null name gives false.
     */
    public static boolean isFontAvailable(String fontName) {
        boolean fontExist = false;
        GraphicsEnvironment ge =
            GraphicsEnvironment.getLocalGraphicsEnvironment();
        String fontnames[] = ge.getAvailableFontFamilyNames();
        for (int i = 0; i < fontnames.length; i++) {
            String currentFont = fontnames[i];
            if (currentFont.equals(fontName)) {
                fontExist = true;
                break;
            }
        }
        return fontExist;
    }

    /**
     * This is the same directory in which the settings store places its ipc.xml file.
     */
    public static void clearAppDataDir() {
        FileUtil.deleteDirectory(getAppDataDir());
    }

}
