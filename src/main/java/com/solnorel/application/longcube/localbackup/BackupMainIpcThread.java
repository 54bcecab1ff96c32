/*
 * Connects to a local service over a loopback TCP socket whose port comes from the ipcp.backupmain
 * setting, then relays line-based text commands in both directions. connect performs the handshake
 * and must return 1 before start is called, because run reads from the reader that connect opens.
 * run turns incoming SHOW_LOCAL_BACKUP_CENTER and START_LOCAL_BACKUP lines into LocalBackupMain
 * calls on the Swing event thread, and STOP_LOCAL_BACKUP into a direct cancel. The send methods
 * push the next backup time, status codes and status text back over the same writer.
 */
package com.solnorel.application.longcube.localbackup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import javax.swing.SwingUtilities;

import com.solnorel.application.longcube.AppConfig;

public class BackupMainIpcThread extends Thread {
    
    int port;
    Socket client;    
    BufferedReader reader = null;
    PrintWriter writer = null;

    /**
     * Checked before each blocking read; the loop also ends when the peer closes the stream or a
     * read fails.
     */
    boolean stopRequested = false;
    
    public BackupMainIpcThread() {
        setName("BackupMainIPCThread");
    }

    @Override
    public void run() {
        
        String s;
        
        while (!stopRequested) {
            try {
                s = reader.readLine();
                if (s == null) {
                    // the service has gone away
                    break;
                }
                if ("SHOW_LOCAL_BACKUP_CENTER".equals(s)) {
                    // UI work is queued onto the Swing event thread, while the stop request below
                    // is called directly from this reader thread.
                    SwingUtilities.invokeLater(new Runnable() { 
                        @Override
                        public void run() {                     
                            LocalBackupMain.checkConfigurationAndStart();
                    }});
                } else if ("START_LOCAL_BACKUP".equals(s)) {
                    SwingUtilities.invokeLater(new Runnable() { 
                        @Override
                        public void run() {                     
                            LocalBackupMain.runBackupCheck(false);
                    }});
                } else if ("STOP_LOCAL_BACKUP".equals(s)) {
                    LocalBackupMain.cancelBackup();
                }
                
            } catch (IOException ex) {
                ex.printStackTrace();
                break;
            }
        }
    }

    /**
     * Returns 0 when no port is configured, the connection or handshake fails, or the reply is
     * unknown or missing. Returns 2 when the reply is EXIST, after asking that peer to show its
     * backup center and closing this connection. Returns 1 when the reply is OK, leaving the
     * streams open for run and the send methods.
     */
    public int connect() {
        AppConfig.saveSettings();
        String portSetting = AppConfig.getSetting("ipcp.backupmain");
        if (portSetting == null) return 0;
        try {
            this.port = Integer.parseInt(portSetting);
            this.client = new Socket("127.0.0.1", this.port);
            reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "utf-8"));
            // The writer is UTF-8 with autoflush, matching the UTF-8 reader, so both sides
            // exchange one message per text line.
            writer = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "utf-8"), true);
            sendLine("LOCAL_BACKUP_CENTER");
            String s;
            s = reader.readLine();

            if ("EXIST".equals(s)) {
                sendLine("SHOW_LOCAL_BACKUP_CENTER");
                reader.close();
                reader=null;
                writer.close();
                writer=null;
                client.close();
                client=null;
                return 2;
            } else if ("OK".equals(s)) {
                return 1;
            } else {
                return 0;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public boolean sendNextBackupTime(long nextBackupTime) {
        try {
            sendLine("NEXT_LOCAL_BACKUP_TIME " + Long.toString(nextBackupTime));
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    public boolean sendStatus(int status) {
        try {
            sendLine("STATUS " + Integer.toString(status));
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    public boolean sendStatusMessage(String message) {
        // Line breaks become spaces so the text stays one protocol line and the peer cannot read
        // part of it as a separate command.
        message = message.replace('\n', ' ');
        message = message.replace('\r', ' ');
        try {
            sendLine("STATUS_MESSAGE " + message);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Synchronized so lines sent from different threads are written whole and never interleaved.
     */
    private synchronized void sendLine(String line) throws IOException {
        line = line + "\n";
        writeRaw(line);
    }
    
    private synchronized void writeRaw(String str) throws IOException {
        writer.print(str);
        writer.flush();
    }

}
