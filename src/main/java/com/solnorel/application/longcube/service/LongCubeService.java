/*
 * Runs the background backup service. The thread binds a loopback server socket on a port probed
 * upward from 30300, saves the port in the ipcp.backupmain setting, starts a BackupScheduler, and
 * then accepts local connections. Each client announces itself with one line. LOCAL_BACKUP_CENTER,
 * MEDIA_CENTER and BACKUP_TRAY clients are handed to a connection object kept in a field; a second
 * client of a kind already held, or a BACKUP_SERVICE probe, gets EXIST. Status and status message
 * are stored here and pushed to the tray connection when it exists. main uses isServiceRunning to
 * check for another instance, redirects stdout and stderr into log files, and starts the thread.
 */
package com.solnorel.application.longcube.service;

import com.solnorel.application.longcube.AppConfig;

import java.net.InetSocketAddress;

public class LongCubeService extends java.lang.Thread {

/* -------------------------------------------------------------------------- */
/* Constants */
/* -------------------------------------------------------------------------- */

public static final int PRIMARY_MODE = 0;

/**
 * Both logs sit in the log folder of the app data directory, and main replaces either one once it
 * reaches 1 MiB.
 */
private static String outLogPath = AppConfig.getAppDataDir() + java.io.File.separator + "log" + java.io.File.separator + "service_out.log";
private static String errLogPath = AppConfig.getAppDataDir() + java.io.File.separator + "log" + java.io.File.separator + "service_err.log";

private BackupScheduler scheduleThread = null;
private BackupCenterCommunicationThread backupCenterThread = null;
private BackupCenterConnection mediaCenterThread = null;
private BackupTrayConnection backupTrayThread = null;

/**
 * DEFAULT_PORT is only the initial value of port; run replaces it with the port it actually
 * probes.
 */
public static final int DEFAULT_PORT = 30300;

private int port = DEFAULT_PORT;

private java.net.ServerSocket serverSocket = null;

private boolean stopped = false;

private int status = 0;
private String statusMessage = com.solnorel.application.longcube.Messages.getMessage("LongCube") + " " + "3.0.0";

/* -------------------------------------------------------------------------- */
/* Constructor(s) */
/* -------------------------------------------------------------------------- */

public LongCubeService() {

	this.setName("BackupService");

}

/* -------------------------------------------------------------------------- */
/* Method(s) */
/* -------------------------------------------------------------------------- */

public BackupScheduler getScheduleThread() {

	return scheduleThread;

}

public void run() {

	boolean isPortOccupied = false;

	try {
		// Starting at 30299 means the loop's increment makes 30300 the first port tried, and 65535
		// the last.
		port = 30299;
		serverSocket = new java.net.ServerSocket();

		while(isPortOccupied == false && port < 65535) {
			try {
				port++;
				InetSocketAddress endpoint = new InetSocketAddress("127.0.0.1", port);
				serverSocket.bind(endpoint);

				// The bound port is saved as ipcp.backupmain and the settings are reloaded;
				// isServiceRunning reads that setting to find this instance.
				AppConfig.setSetting("ipcp.backupmain", Integer.toString(port));
				AppConfig.loadSettings();
				isPortOccupied = true;// the port is available
			} catch(java.net.BindException e) {
				// Not available port
				e.printStackTrace();
			} catch(java.io.IOException e) {
				e.printStackTrace();
			}
		}
	} catch(java.io.IOException e) {
		e.printStackTrace();
		System.err.println("   Could not open socket: " + port + ".");
		System.exit(1);
	}

	// Created before the accept loop, so connections that arrive later can find it through
	// getScheduleThread.
	scheduleThread = new BackupScheduler(this, AppConfig.getLocalBackupDir() + java.io.File.separator + "schedule.xml", PRIMARY_MODE);
	scheduleThread.start();

	while(stopped == false) {

		java.net.Socket client = null;
		try {
			client = serverSocket.accept();
		} catch(java.io.IOException e) {
			e.printStackTrace();
			// A failed accept ends run, and with it the service thread.
			return;
		}

		String line;
		java.io.BufferedReader reader = null;
		java.io.PrintWriter writer = null;
		java.net.Socket socket = null;

		socket = client;

		// Only loopback clients are served; any other client is closed without a reply.
		if (socket.getInetAddress().isLoopbackAddress()) {
			try {

				reader = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), "utf-8"));
				writer = new java.io.PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), "utf-8"), true);

				// The first line, read with the local readLine, names the client kind and picks
				// the branch below.
				line = readLine(reader);
				if ("LOCAL_BACKUP_CENTER".equals(line)) {

					// Only one backup center connection is held. A second one gets EXIST, may pass
					// one SHOW_LOCAL_BACKUP_CENTER request to the held connection, and is then
					// sent BYE and closed.
					if (backupCenterThread != null) {

						sendLine(writer, "EXIST");
						line = readLine(reader);
						if ("SHOW_LOCAL_BACKUP_CENTER".equals(line)) {
							backupCenterThread.showBackupCenter();
						} else {
							System.err.println("Invalid message: " + line);
						}

						sendLine(writer, "BYE");

						reader.close();
						reader = null;
						writer.close();
						writer = null;
						socket.close();
						socket = null;

					} else {

						// The socket now belongs to the new thread, which opens its own reader and
						// writer on it. The locals are nulled so this loop neither closes the
						// socket nor uses these streams again.
						backupCenterThread = new BackupCenterCommunicationThread(this, socket, PRIMARY_MODE);

						reader = null;
						writer = null;
						socket = null;

					}
				} else if ("MEDIA_CENTER".equals(line)) {

					if (mediaCenterThread != null) {

						// A second media center gets EXIST and BYE, then is closed.
						sendLine(writer, "EXIST");
						sendLine(writer, "BYE");

						reader.close();
						reader = null;
						writer.close();
						writer = null;
						socket.close();
						socket = null;

					} else {

						mediaCenterThread = new BackupCenterConnection(this, socket);

						reader = null;
						writer = null;
						socket = null;

					}
				} else if ("BACKUP_TRAY".equals(line)) {

					if (backupTrayThread != null) {

						// A second tray gets EXIST, without BYE, before it is closed.
						sendLine(writer, "EXIST");

						reader.close();
						reader = null;
						writer.close();
						writer = null;
						socket.close();
						socket = null;

					} else {

						backupTrayThread = new BackupTrayConnection(this, socket);

						reader = null;
						writer = null;
						socket = null;

					}
				} else if ("BACKUP_SERVICE".equals(line)) {

					// A BACKUP_SERVICE probe always gets EXIST; isServiceRunning looks for this
					// reply from an instance that is already up.
					sendLine(writer, "EXIST");

					reader.close();
					reader = null;
					writer.close();
					writer = null;
					socket.close();
					socket = null;

				}
			} catch(java.io.IOException e) {

				e.printStackTrace();

				try {
					reader.close();
					reader = null;
					writer.close();
					writer = null;
					socket.close();
					socket = null;
				} catch(java.io.IOException e2) {
					e2.printStackTrace();
				}
			}
		} else {
			try {
				socket.close();
			} catch(java.io.IOException e) {
				e.printStackTrace();
			}
		}

	}

	return;

}

/**
 * Reads characters up to '\n', skipping NUL characters. At end of stream it returns the partial
 * text, or null if nothing was read. A '\r' before the '\n' is kept, so "EXIST\r\n" would not
 * equal "EXIST". Example: the characters B, Y, E, '\n' give "BYE".
 */
private static String readLine(java.io.BufferedReader reader) throws java.io.IOException {

	StringBuffer buffer = new StringBuffer();
	int buf;

	while((buf = reader.read()) != '\n') {

		if (buf == -1) {

			if (buffer.length() > 0) {

				return buffer.toString();

			} else {

				return null;

			}
		} else if (buf == 0) {
			continue;
		} else {

			buffer.append((char)buf);

		}
	}

	return buffer.toString();

}

/**
 * Adds '\n' itself and flushes, since the writer's autoflush does not cover print.
 */
private static void sendLine(java.io.PrintWriter writer, String arg) throws java.io.IOException {

	writeAndFlush(writer, arg + '\n');

}

private static void writeAndFlush(java.io.PrintWriter writer, String arg) throws java.io.IOException {

	writer.print(arg);
	writer.flush();

}

/**
 * BackupCenterCommunicationThread calls clearBackupCenter when its connection ends. Once a field
 * is null, the next client of that kind is accepted instead of being sent EXIST.
 */
public void clearBackupCenter() {

	backupCenterThread = null;

}

public void clearMediaCenter() {

	mediaCenterThread = null;

}

public void clearBackupTray() {

	backupTrayThread = null;

}

public boolean isMediaCenterConnected() {

	if (mediaCenterThread != null) {

		return true;

	} else {

		return false;

	}
}

public boolean startBackupWithCode(int type) {

	return startBackup();

}

/**
 * Status 1 and the starting message are set before dispatch. With a backup center connected, the
 * request goes to it and the send result is returned; otherwise AppConfig starts a backup process
 * and true is returned.
 */
public boolean startBackup() {

	setStatusMessage(com.solnorel.application.longcube.localbackup.LocalizedStrings.localize("Starting_backup_"));
	setStatus(1);

	if (backupCenterThread != null) {

		return backupCenterThread.startLocalBackup();

	} else {

		com.solnorel.application.longcube.AppConfig.startBackupProcess();

	}

	return true;

}

/**
 * The stopping message is set either way. Without a backup center connection there is nothing to
 * send, so false is returned.
 */
public boolean stopBackup() {

	setStatusMessage(com.solnorel.application.longcube.localbackup.LocalizedStrings.localize("stopping_backup"));

	if (backupCenterThread != null) {

		return backupCenterThread.stopLocalBackup();

	} else {

		return false;

	}
}

/**
 * Sends the show request to a connected backup center, or else launches one through AppConfig, and
 * returns true in both cases.
 */
public boolean showBackupCenter() {

	if(backupCenterThread != null) {

		backupCenterThread.showBackupCenter();

	} else {

		AppConfig.startBackupCenter();

	}

	return true;
}

// Returns true unless another service instance on the saved port answers "EXIST".
public static boolean isServiceRunning() {

	String portSetting = AppConfig.getSetting("ipcp.backupmain");

	java.net.Socket socket = null;
	java.io.BufferedReader reader = null;
	java.io.PrintWriter writer = null;

	// A missing setting, or an IOException such as a refused connection on the saved port, returns
	// true, so main goes on to start an instance.
	if (portSetting != null) {

		try {

			int port = Integer.parseInt(portSetting);
			String host = "127.0.0.1";

			socket = new java.net.Socket(host, port);
			reader = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), "utf-8"));
			writer = new java.io.PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), "utf-8"), true);

			// The BACKUP_SERVICE probe makes a running instance reply EXIST and close its side of
			// the socket.
			sendLine(writer, "BACKUP_SERVICE");
			String line = readLine(reader);

			if ("EXIST".equals(line)) {

				reader.close();
				reader = null;
				writer.close();
				writer = null;
				socket.close();
				socket = null;

			} else {

				return true;

			}

		} catch(java.io.IOException e) {

			return true;

		}
	} else {

		return true;

	}

	return false;

}

public void setStatusMessage(String arg) {

	this.statusMessage = arg;
	if(backupTrayThread != null)
		{
		backupTrayThread.sendStatusMessage(arg);
		}

}

public String getStatusMessage() {

	return this.statusMessage;

}

public void setStatus(int arg) {

	this.status = arg;
	if(backupTrayThread != null)
		{
		backupTrayThread.sendStatus(arg);
		}

}

public int getStatus() {

	return this.status;

}

public static void main(String[] args)
{
	// Stops here when an instance on the saved port answered EXIST.
	if(!isServiceRunning()) return;

	try
	{
		java.io.File outLog = new java.io.File(outLogPath);
		java.io.File errLog = new java.io.File(errLogPath);

		java.io.File outLogDir = outLog.getParentFile();
		if(!outLogDir.exists())
			outLogDir.mkdirs();

		// A log under 1 MiB (1024*1024 = 1048576 bytes) is kept and appended to; at or above that
		// size it is deleted and recreated empty.
		if(!outLog.exists())
			outLog.createNewFile();
		else if(outLog.length() >= (1024*1024))
		{
			outLog.delete();
			outLog = new java.io.File(outLogPath);
			outLog.createNewFile();
		}
		if(!errLog.exists())
			errLog.createNewFile();
		else if(errLog.length() >= (1024*1024))
		{
			errLog.delete();
			errLog = new java.io.File(errLogPath);
			errLog.createNewFile();
		}

		java.io.FileOutputStream outStream = new java.io.FileOutputStream(outLog, true);
		java.io.FileOutputStream errStream = new java.io.FileOutputStream(errLog, true);

		java.io.PrintStream fileOut = new java.io.PrintStream(outStream);
		java.io.PrintStream fileErr = new java.io.PrintStream(errStream);

		// From here on, every println and printStackTrace in the service, including those in the
		// connection threads, goes to these files.
		System.setOut(fileOut);
		System.setErr(fileErr);

	}catch(java.io.IOException e)
	{
		// If a log cannot be prepared, output stays on the original console and the service still
		// starts.
		e.printStackTrace();
	}

	(new LongCubeService()).start();
}

}
