package com.solnorel.application.longcube.tray;

import com.solnorel.application.longcube.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class TrayIpcClient extends Thread {

    BackupTrayManager trayManager = null;
    int port;
    Socket socket;
    BufferedReader reader = null;
    PrintWriter writer = null;
    /**
     * Checked only between lines, so a stop request takes effect once the next line arrives or the
     * socket closes.
     */
    boolean stopped = false;
    /**
     * Set by the start, stop and show-center commands and never cleared here, so a FAILED line is
     * read against whichever of them was sent last.
     */
    String pendingCommand = null;

    public TrayIpcClient(BackupTrayManager trayManager) {
        this.setName("BackupTrayIPCThread");
        this.trayManager = trayManager;
    }

    /**
     * Needs a successful connect first, because reader is set only there. The loop ends on the
     * stop flag, end of stream or any read error.
     */
    @Override
    public void run() {
        String line = null;
        while (stopped == false) {
            try {
                line = reader.readLine();
                if (line == null) { // connection closed by server
                    break;
                }

                // The service can ask the tray to start the local backup process itself.
                if ("START_LOCAL_BACKUP".equals(line)) { // start backup
                    AppConfig.startBackupProcess();
                } else if (line != null && line.startsWith("STATUS ")) { // Monitor status

                    // A line such as "STATUS 2" yields the text from index 7, "2", and calls
                    // setStatus(2); non-numeric text is reported and ignored. "STATUS_MESSAGE …"
                    // never reaches this branch because its seventh character is an underscore,
                    // not a space.
                    if (line.length() > "STATUS".length()) {
                        String stausStr = line.substring("STATUS".length() + 1);
                        if (stausStr != null) {
                            try {
                                int status = Integer.parseInt(stausStr);
                                trayManager.setStatus(status);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }

                        }
                    }
                } else if (line != null && line.startsWith("STATUS_MESSAGE ")) { // status message

                    if (line.length() > "STATUS_MESSAGE".length()) {
                        // For example "STATUS_MESSAGE Backing up" yields "Backing up".
                        String messageStr = line.substring("STATUS_MESSAGE".length() + 1);
                        if (messageStr != null) {
                            trayManager.setStatusMessage(messageStr);
                        }
                    }
                } else if (pendingCommand != null && "FAILED".equals(line)) {
                    // Didn't get the respond
                    // try to start it again
                    if (pendingCommand.equals("SHOW_LOCAL_BACKUP_CENTER")) {
                        AppConfig.startBackupCenter();
                    } else if (pendingCommand.equals("START_LOCAL_BACKUP")) {
                        AppConfig.startBackupProcess();
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                break;
            }
        }

    }

    public void requestStop() {
        stopped = true;
    }

    // connect to server, check if there's already one tray is running
    public int connect() {
        // Settings are saved before the port is read on each attempt.
        AppConfig.saveSettings();

        // With no port setting this returns 0, which makes the caller retry.
        String portStr = AppConfig.getSetting("ipcp.backupmain");
        if (portStr != null) {
            try {
                port = Integer.parseInt(portStr);
                // On an OK reply the socket, reader and writer stay open for run and the command
                // methods to use.
                socket = new Socket("127.0.0.1", port);

                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
                // The autoflush flag is set, and writeLine also flushes after each line.
                writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8"), true);

                // send instance check command
                sendCommand("BACKUP_TRAY");
                String reply = reader.readLine();
                // EXIST means another tray already holds the service. This connection is closed
                // and 2 tells the caller to exit.
                if ("EXIST".equals(reply)) {
                    // exist one backup tray
                    reader.close();
                    reader = null;
                    writer.close();
                    writer = null;
                    socket.close();
                    socket = null;
                    return 2;
                } else if ("OK".equals(reply)) {
                    //return to continue
                    return 1;
                } else {
                    return 0;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return 0;
            }

        }

        return 0;
    }

    /**
     * True only means the line was handed to the writer, not that the service acted; a FAILED
     * reply comes later through run.
     */
    public boolean startLocalBackup() {
        try {
            pendingCommand = "START_LOCAL_BACKUP";
            sendCommand("START_LOCAL_BACKUP");
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public boolean stopLocalBackup() {
        try {
            pendingCommand = "STOP_LOCAL_BACKUP";
            sendCommand("STOP_LOCAL_BACKUP");
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public boolean showBackupCenter() {
        try {
            pendingCommand = "SHOW_LOCAL_BACKUP_CENTER";
            sendCommand("SHOW_LOCAL_BACKUP_CENTER");
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * BYE does not set pendingCommand, so a FAILED reply is still matched against the last earlier
     * command.
     */
    public boolean sendBye() {
        try {
            sendCommand("BYE");
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Synchronized so commands sent from different threads are written as whole lines, not
     * interleaved.
     */
    synchronized private void sendCommand(String command) throws IOException {
        String line = command + "\n";
        writeLine(line);
    }

    synchronized private void writeLine(String line) throws IOException {
        writer.print(line);
        writer.flush();

    }
}
