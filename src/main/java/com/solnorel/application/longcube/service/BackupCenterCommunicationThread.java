/*
 * Runs one socket connection to the local backup center on its own thread, using a UTF-8 line
 * protocol. The constructor opens the reader and writer and starts the thread. run greets the peer
 * with OK, then reads lines until BYE, end of stream or an I/O error; it feeds
 * NEXT_LOCAL_BACKUP_TIME to the service's scheduler, and STATUS_MESSAGE and STATUS to the service.
 * Other threads send commands through showBackupCenter, startLocalBackup and stopLocalBackup, and
 * sendLine is synchronized so their lines do not interleave. In PRIMARY_MODE, the end of run
 * resets the service status to 0 and clears the service's reference to this thread.
 */
package com.solnorel.application.longcube.service;

import com.solnorel.application.longcube.localbackup.log.StdoutLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class BackupCenterCommunicationThread extends Thread {

    /**
     * Compared with LongCubeService.PRIMARY_MODE to decide whether the service is updated when the
     * connection fails or ends.
     */
    private int mode = -1;

    private Socket socket = null;
    /**
     * reader, writer and socket are set to null once closed, and run's outer loop tests reader and
     * writer for null to tell that the connection is gone.
     */
    BufferedReader reader = null;
    PrintWriter writer = null;

    private LongCubeService service = null;
    private boolean closed = false;

    /**
     * Holds the connection to the local backup center. With <code>LongCubeService.PRIMARY_MODE</code>
     * the service is told to drop its reference to this thread when the connection ends.
     *
     * @param service
     * @param socket
     * @param mode
     */
    public BackupCenterCommunicationThread(LongCubeService service, Socket socket, int mode) {

        this.setName("BackupCenterCommunicationThread");

        this.service = service;
        this.socket = socket;
        this.mode = mode;

        try {

            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8"), true);

        } catch (IOException e) {

            e.printStackTrace();

            // The thread is never started on this path, so run's cleanup will not clear the
            // service; the reference is cleared here instead.
            if (mode == LongCubeService.PRIMARY_MODE) {

                service.clearBackupCenter();

            }

            return;
        }

        // start is called last so that run sees reader and writer already assigned.
        start();

    }

    public void run() {

        try {

            // OK tells the peer the connection was accepted. If sending fails, the streams are
            // closed and nulled so the read loop below is skipped.
            sendLine("OK");

        } catch (IOException e) {

            e.printStackTrace();

            try {

                reader.close();
                reader = null;
                writer.close();
                writer = null;
                socket.close();
                socket = null;

            } catch (IOException e2) {
                e.printStackTrace();
            }
        }

        while (reader != null && writer != null && closed == false) {

            try {

                String line;

                // The inner loop consumes lines until BYE breaks out or readLine returns null at
                // end of stream.
                while ((line = reader.readLine()) != null) {

                    StdoutLog.log("BackupCenterCommunicationThread: " + line);

                    if ("BYE".equals(line)) {

                        // BYE is echoed before the streams close, and nulling the streams also
                        // ends the outer loop.
                        sendLine("BYE");

                        reader.close();
                        reader = null;
                        writer.close();
                        writer = null;
                        socket.close();
                        socket = null;

                        break;

                    } else {

                        if (line != null && line.startsWith("NEXT_LOCAL_BACKUP_TIME ")) {

                            if (line.length() > "NEXT_LOCAL_BACKUP_TIME".length()) {

                                // Each command is a keyword, one space, then an argument. For
                                // "NEXT_LOCAL_BACKUP_TIME 1500" the substring from index 22 + 1 =
                                // 23 leaves "1500", which the scheduler receives if it exists.
                                line = line.substring("NEXT_LOCAL_BACKUP_TIME".length() + 1);

                                if (line != null) {

                                    try {

                                        // A value that is not a valid long is logged and ignored,
                                        // and the connection stays open.
                                        long nextTime = Long.parseLong(line);

                                        BackupScheduler scheduler = service.getScheduleThread();
                                        if (scheduler != null) {

                                            scheduler.setNextBackupTime(nextTime);

                                        }

                                    } catch (NumberFormatException e1) {

                                        e1.printStackTrace();

                                    }
                                }
                            }
                        } else if (line != null && line.startsWith("STATUS_MESSAGE ")) {

                            if (line.length() > "STATUS_MESSAGE".length()) {

                                line = line.substring("STATUS_MESSAGE".length() + 1);

                                if (line != null) {

                                    // The rest of the line, spaces included, becomes the status
                                    // message, which the service also forwards to the tray
                                    // connection if one exists.
                                    service.setStatusMessage(line);

                                }

                            }

                        } else if (line != null && line.startsWith("STATUS ")) {

                            if (line.length() > "STATUS".length()) {

                                // Example: "STATUS 2" leaves "2", so the service status becomes 2.
                                // A non-numeric value is logged and skipped.
                                line = line.substring("STATUS".length() + 1);

                                if (line != null) {

                                    try {

                                        int status = Integer.parseInt(line);

                                        service.setStatus(status);

                                    } catch (NumberFormatException e1) {

                                        e1.printStackTrace();

                                    }
                                }
                            }
                        }

                    }
                }

                // end of stream: the peer went away without saying BYE
                if (reader != null) {

                    reader.close();
                    reader = null;
                    writer.close();
                    writer = null;
                    socket.close();
                    socket = null;

                }
            } catch (IOException e) {

                e.printStackTrace();

                try {

                    reader.close();
                    reader = null;
                    writer.close();
                    writer = null;
                    socket.close();
                    socket = null;

                } catch (IOException e2) {

                    e2.printStackTrace();

                }

                // Leaving the loop here ensures it ends even if a close threw before the streams
                // were nulled.
                break;

            }
        }

        // Runs once the loop is over. Setting status 0 through the service also pushes that status
        // to the tray connection if one exists.
        if (mode == LongCubeService.PRIMARY_MODE) {

            service.setStatus(0);
            service.clearBackupCenter();

        }

    }

    /**
     * Each command method sends one line and returns true once it is written; false means sendLine
     * threw an IOException.
     */
    public boolean showBackupCenter() {

        try {

            sendLine("SHOW_LOCAL_BACKUP_CENTER");

        } catch (IOException e) {

            e.printStackTrace();

            return false;

        }

        return true;

    }

    public boolean startLocalBackup() {

        try {

            sendLine("START_LOCAL_BACKUP");

        } catch (IOException e) {

            e.printStackTrace();

            return false;

        }

        return true;

    }

    public boolean stopLocalBackup() {

        try {

            sendLine("STOP_LOCAL_BACKUP");

        } catch (IOException e) {

            e.printStackTrace();

            return false;

        }

        return true;

    }

    /**
     * Appends '\n' itself instead of using println, so the line ending is the same on every
     * platform.
     */
    private synchronized void sendLine(String arg) throws IOException {

        writeAndFlush(arg + '\n');

    }

    /**
     * The PrintWriter's autoflush applies only to println, printf and format, so print needs this
     * explicit flush to send the line at once.
     */
    private synchronized void writeAndFlush(String arg) throws IOException {

        writer.print(arg);
        writer.flush();

    }

}
