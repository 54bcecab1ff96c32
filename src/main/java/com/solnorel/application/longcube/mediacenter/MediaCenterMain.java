/*
 * Entry point of the media center process. main sets the look and feel and the font, then
 * registers with the main process over IPC, starting the service if needed and retrying up to 60
 * times. It then redirects output to rotating log files, creates the data folders, stores and
 * worker threads, and opens the sign-up or login dialog when no user is stored. Stores and threads
 * are created on first use and kept in static fields, and config values go through one
 * synchronized XmlConfig. A shutdown hook shuts the Derby database down once.
 */
package com.solnorel.application.longcube.mediacenter;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.Messages;
import com.solnorel.application.longcube.mediacenter.datastore.device.DeviceStore;
import com.solnorel.application.longcube.mediacenter.datastore.file.DirScanningThread;
import com.solnorel.application.longcube.mediacenter.datastore.file.DirWatch;
import com.solnorel.application.longcube.mediacenter.datastore.file.FileStore;
import com.solnorel.application.longcube.mediacenter.datastore.file.MD5Store;
import com.solnorel.application.longcube.mediacenter.datastore.file.ThumbnailGeneratingThread;
import com.solnorel.application.longcube.mediacenter.datastore.file.ThumbnailStore;
import com.solnorel.application.longcube.mediacenter.datastore.user.User;
import com.solnorel.application.longcube.mediacenter.datastore.user.UserStore;
import com.solnorel.application.longcube.mediacenter.db.DerbyDatabaseController;
import com.solnorel.application.longcube.mediacenter.ui.LoginSignUpDialog;
import com.solnorel.application.longcube.mediacenter.webserver.WebServerMain;
import com.solnorel.application.longcube.tray.BackupTrayManager;
import com.solnorel.util.Clock;
import com.solnorel.xml.XmlConfig;

import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.UUID;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MediaCenterMain {

    private Logger logger = LogManager.getLogger(this);
    /**
     * Set to Clock.now() at the end of main.
     */
    public static long activeTimestamp;

    /**
     * Log paths under the media center directory; the _bk files hold the previous log after
     * rotation in initialize.
     */
    private static String outLogPath = AppConfig.getMediaCenterDir() + File.separator + "log" + File.separator + "media_center_out.log";
    private static String outBkLogPath = AppConfig.getMediaCenterDir() + File.separator + "log" + File.separator + "media_center_out_bk.log";
    private static String errLogPath = AppConfig.getMediaCenterDir() + File.separator + "log" + File.separator + "media_center_err.log";
    private static String errBkLogPath = AppConfig.getMediaCenterDir() + File.separator + "log" + File.separator + "media_center_err_bk.log";

    /**
     * All config access goes through the synchronized static methods below, which share this one
     * registry.
     */
    private final static XmlConfig configRegistry = new XmlConfig("config", AppConfig.getMediaCenterDir() + File.separator + "config.xml");
    
    private static DirWatch dirWatch;

    private static FileStore fileStore;
    private static MD5Store md5Store;
    private static ThumbnailStore thumbnailStore;
    private static UserStore userStore;
    private static DeviceStore deviceStore;
    private static DirScanningThread dirScanningThread;
    private static ThumbnailGeneratingThread thumbnailGeneratingThread;

    public synchronized static void reloadConfig() {
		configRegistry.reload();
	}

	public synchronized static void saveConfig() {
		configRegistry.save();
	}

    public synchronized static void setConfigEntry(String key, String value) {
		configRegistry.setValue(key, value);
	}

    public synchronized static String getConfigEntry(String key) {
		return configRegistry.getString(key);
	}

    /**
     * Guards cleanUpOnExit so that the database is shut down only once, even if the method is
     * called again.
     */
    private static boolean cleanUpOnExitCompleted = false;

    /**
     * Falls back to LongCube in the user's home when the setting is null or empty, and creates the
     * directory if missing; e.g. with no setting and a home of /home/a it returns
     * /home/a/LongCube.
     */
    public static String getMediaCenterDataDirectory() {
        String mediaCenterDataDirectory=getConfigEntry(MediaCenterConfigKeys.MEDIA_CENTER_DATA_DIRECTORY);
        if (mediaCenterDataDirectory==null || mediaCenterDataDirectory.length()==0){
            mediaCenterDataDirectory=System.getProperty("user.home")+ File.separator + "LongCube";
        }

        File dirFile = new File(mediaCenterDataDirectory);

        if(!dirFile.exists()) {
            dirFile.mkdirs();
        }

        return mediaCenterDataDirectory;
    }

    public static String getMediaCenterThumbnailDirectory() {
        return MediaCenterConstants.MEDIA_CENTER_THUMBNAIL_DIR_PATH;
    }

    /**
     * Generates a random UUID on the first call and stores it as a config entry, so later calls
     * return the same value.
     */
    public static String getComputerIdentifier(){
        String identifier=getConfigEntry(MediaCenterConfigKeys.COMPUTER_IDENTIFIER);
        if(identifier==null){
            identifier=UUID.randomUUID().toString();
            setConfigEntry(MediaCenterConfigKeys.COMPUTER_IDENTIFIER,identifier);
        }

        return identifier;
    }

    /**
     * Each store getter creates its instance on the first call and returns that same instance
     * afterwards.
     */
    public static UserStore getUserStore(){
        if (userStore==null){
            userStore=new UserStore();
        }
        return userStore;
    }

    public static FileStore getFileStore(){
        if (fileStore==null){
            fileStore=new FileStore();
        }
        return fileStore;
    }

    public static MD5Store getMD5Store(){
        if (md5Store==null){
            md5Store=new MD5Store();
        }
        return md5Store;
    }

    public static DeviceStore getDeviceStore(){
        if (deviceStore==null){
            deviceStore=new DeviceStore();
        }
        return deviceStore;
    }

    public static ThumbnailStore getThumbnailStore(){
    	if(thumbnailStore==null){
    		thumbnailStore=new ThumbnailStore();
    	}
    	return thumbnailStore;
    }

    /**
     * Unlike the store getters, the thread getters also start the thread when they create it, so
     * the thread is started once.
     */
    public static DirScanningThread getDirScanningThread(){
    	if(dirScanningThread==null){
    		dirScanningThread=new DirScanningThread();
    		dirScanningThread.start();
    	}
    	return dirScanningThread;
    }

    public static DirWatch getDirWatch(){
    	if(dirWatch==null){
    		dirWatch=new DirWatch();
    	}
    	
    	return dirWatch;
    }

    public static ThumbnailGeneratingThread getThumbnailGeneratingThread(){
    	if(thumbnailGeneratingThread==null){
    		thumbnailGeneratingThread=new ThumbnailGeneratingThread();
    		thumbnailGeneratingThread.start();
    	}
    	
    	return thumbnailGeneratingThread;
    }

    /**
     * Creates a folder under the media center data directory if it does not exist.
     */
    private static void createDir(String sharingDirName){
        String dirPath = MediaCenterMain.getMediaCenterDataDirectory() + File.separator + sharingDirName;
        File dirFile = new File(dirPath);
        if(!dirFile.exists()) {
            dirFile.mkdirs();
        }
    }

    /**
     * Redirects stdout and stderr to rotated log files, then sets the page cache size, creates the
     * four data folders and builds the stores and worker threads.
     */
    public static void initialize() throws Exception {
        try {
            File outLogFile = new File(outLogPath);
            File errLogFile = new File(errLogPath);
            File outLogFileParent = outLogFile.getParentFile();
            if(!outLogFileParent.exists()) {
                outLogFileParent.mkdirs();
            }

            if(!outLogFile.exists()) {
                outLogFile.createNewFile();
            } else if(outLogFile.length()>= 1024 * 1024) {
                File outLogBkFile = new File(outBkLogPath);
                boolean deleteOutLogBkFile = true;
                if(outLogBkFile.exists()) {
                    deleteOutLogBkFile = outLogBkFile.delete();
                }

                // If the old backup cannot be deleted, the current log is kept and appended to.
                if(deleteOutLogBkFile) {
                    outLogFile.renameTo(outLogBkFile);
                    outLogFile = new File(outLogPath);
                    outLogFile.createNewFile();
                }
            }

            if(!errLogFile.exists()) {
                errLogFile.createNewFile();
            } else if(errLogFile.length()>= 1024 * 1024) {
                File errLogBkFile = new File(errBkLogPath);
                boolean deleteErrLogBkFile = true;

                if(errLogBkFile.exists()) {
                    deleteErrLogBkFile = errLogBkFile.delete();
                }

                if(deleteErrLogBkFile) {
                    errLogFile.renameTo(errLogBkFile);
                    errLogFile = new File(errLogPath);
                    errLogFile.createNewFile();
                }
            }

            // Append mode keeps earlier output when the file was not rotated.
            FileOutputStream outLogFileOutputStream = new FileOutputStream(outLogFile, true);
            FileOutputStream errLogFileOutputStream = new FileOutputStream(errLogFile, true);

            PrintStream outLogPrintStream = new PrintStream(outLogFileOutputStream);
            PrintStream errLogPrintStream = new PrintStream(errLogFileOutputStream);

            // From here on, printStackTrace and System.out output go to these files.
            System.setOut(outLogPrintStream);
            System.setErr(errLogPrintStream);
        } catch(IOException e) {
            // If log setup fails, output stays on the original streams and startup continues.
            e.printStackTrace();
        }

        // Overwrites any stored page cache size with 100 on every start.
        setConfigEntry(MediaCenterConfigKeys.DB_PAGE_CACHE_SIZE, "100");

        createDir("Pictures");
        createDir("Videos");
        createDir("Music");

        createDir("Documents");
        // dirWatch is created directly rather than through getDirWatch, which replaces any earlier
        // instance.
        dirWatch = new DirWatch();
        getMD5Store();
        getFileStore();
        getThumbnailStore();
        getUserStore();
        getDeviceStore();
        getDirScanningThread();
        getThumbnailGeneratingThread();
    }

    /**
     * Called from the shutdown hook registered in main.
     */
    public static void cleanUpOnExit() {
        if(!cleanUpOnExitCompleted) {
            cleanUpOnExitCompleted = true;
            DerbyDatabaseController.shutdownDatabase();
        }
    }
    
    public static void showSignUpDialog() {
        LoginSignUpDialog.showSignUpDialog();
    }
    public static void showLoginDialog(String phoneNumber) {
        LoginSignUpDialog.showLoginDialog(phoneNumber);
    }
    /**
     * Prefills the login dialog with the last login account from config, which may be null.
     */
    public static void showLoginDialog() {
        String lastLoginAccount = getConfigEntry(MediaCenterConfigKeys.LAST_LOGIN_ACCOUNT);
        LoginSignUpDialog.showLoginDialog(lastLoginAccount);
    }

    private static MediaCenterIPCThread ipcThread = null;

    public static void showMessageDialog(String message) {
        JOptionPane.showMessageDialog(null, message, Messages.getMessage("LongCube"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Logging out removes every stored user and device.
     */
    public static void logout() {
        getUserStore().deleteAllUsers();
        getDeviceStore().deleteAllDevices();
    }

    public static void main(String[] args) throws Exception {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The default font is applied only when the messages enable it, the name is longer than
        // two characters and the size exceeds 10. A non-numeric size keeps 11, and an unavailable
        // font becomes Dialog.
        if(Messages.getMessage("set_default_font").equalsIgnoreCase("true")) {
            String defaultFontName = Messages.getMessage("default_font_name");
            if(!AppConfig.isFontAvailable(defaultFontName)) {
                defaultFontName = "Dialog";
            }

            int defaultFontSize = 11;
            try {
                defaultFontSize = Integer.parseInt(Messages.getMessage("default_font_size"));
            } catch(NumberFormatException e) {
            }

            if(defaultFontName.length() > 2 && defaultFontSize > 10) {
                Font defaultFont = new Font(defaultFontName, Font.PLAIN, defaultFontSize);
                AppConfig.applyDefaultFont(defaultFont);
            }
        }

        MediaCenterMain.ipcThread = new MediaCenterIPCThread();

        boolean success = false;
        // Tries registration up to 60 times, sleeping one second after each failed try.
        for(int i = 0; i < 60; i++) {
            int ret = ipcThread.registerMediaCenter();
            // 2 means another media center is running, so the user is told and the process exits.
            if(ret == 2) {
                showMessageDialog(MediaCenterLocale.getString("LongCube_is_already_started_"));
                System.exit(1);
            } else if(ret == 1) {
                success = true;
                break;
            } else if(ret == 0) {
                // The main service could not be reached on the first attempt, so start it once.
                if(i == 0) {
                    AppConfig.startService();
                }

            }

            // Reached only when registration returned 0, since success breaks out earlier; an
            // interrupt just skips the wait.
            try {
                Thread.sleep(1000);
            } catch(InterruptedException ex) {
            }
        }

        // After 60 failed attempts the process exits with status 1.
        if(!success) {
            System.exit(1);
        }
        // The IPC reader starts only after registration has opened the socket it reads from.
        ipcThread.start();

        // initialize redirects the logs, so output before this point goes to the original console
        // streams.
        initialize();
        AppConfig.startUpdateCheck(true);
        BackupTrayManager.createInstance();

        // With no stored user, sign-up is shown if no account has ever logged in; otherwise login
        // is shown, prefilled with that account.
        User[] users = MediaCenterMain.getUserStore().getUsers();
        if(users==null||users.length==0){
            String lastLoginAccount = MediaCenterMain.getConfigEntry(MediaCenterConfigKeys.LAST_LOGIN_ACCOUNT);
            if(lastLoginAccount == null) {
                showSignUpDialog();
            }else{
                showLoginDialog(lastLoginAccount);
            }
        }
        WebServerMain.startWebServer();

        // The hook is registered only after startup, so the earlier System.exit calls do not run
        // cleanUpOnExit.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                cleanUpOnExit();
            }
        });
        // activeTimestamp is recorded just before PcAwakeRunnable starts on its own thread.
        activeTimestamp = Clock.now();
        new Thread(new PcAwakeRunnable()).start();
    }

}
