/*
 * Serves one backup-tray socket on its own thread: after greeting with OK it pushes the service's
 * current status and status message, then answers each SHOW_LOCAL_BACKUP_CENTER,
 * START_LOCAL_BACKUP or STOP_LOCAL_BACKUP line with OK or FAILED, depending on the boolean from
 * the matching service call. BYE, end of stream or a read error closes the streams and calls
 * clearBackupTray on the service. Other threads can push lines through the public send methods,
 * which share the synchronized writer with the reply path.
 */
package com.solnorel.application.longcube.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class BackupTrayConnection extends Thread {
	private Socket socket = null;
	BufferedReader reader = null;
	PrintWriter writer = null;
	private LongCubeService service = null;
	private boolean finished = false;

	public BackupTrayConnection(LongCubeService service, Socket socket) {
		setName("BackupTrayCommunicationThread");
		this.service = service;
		this.socket = socket;
		try {
			this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "utf-8"));
			this.writer = new PrintWriter(new OutputStreamWriter(this.socket.getOutputStream(), "utf-8"), true);
		} catch (IOException e) {
			e.printStackTrace();
			// If the streams cannot be opened, the thread is not started and the tray is cleared
			// right away.
			this.service.clearBackupTray();
			return;
		}
		start();
	}
	

	/* Handles requests from the backup tray until it says bye or the connection fails.
	 */
	public void run() {
		try {
			this.sendLine(ServiceProtocol.RESPONSE_OK);
		} catch (IOException e1) {
			e1.printStackTrace();
			try {
				reader.close();
				this.reader = null;
				writer.close();
				this.writer = null;
				this.socket.close();
				this.socket = null;
			} catch (IOException e2) {
				e1.printStackTrace();
			}
		}
		
		// Sent before any request is read, so a tray that just connected learns the current state
		// without asking.
		this.sendStatus(this.service.getStatus());
		this.sendStatusMessage(this.service.getStatusMessage());
		String requestLine = null;
		while ((this.reader != null) &&
				(this.writer != null) && 
				!this.finished) {
			try {
				requestLine = this.reader.readLine();
				// A null line (end of stream) is treated like BYE; any line not matching a command
				// below is ignored with no reply.
				if (requestLine == null || ServiceProtocol.COMMAND_BYE.equals(requestLine)) {
					// say bye and shutdown socket
					sendLine(ServiceProtocol.COMMAND_BYE);
					reader.close();
					this.reader = null;
					writer.close();
					this.writer = null;
					this.socket.close();
					this.socket = null;
					break;
				} else if (ServiceProtocol.COMMAND_SHOW_LOCAL_BACKUP_CENTER.equals(requestLine)) {
					// show backup center
					if (this.service.showBackupCenter()) {
						sendLine(ServiceProtocol.RESPONSE_OK);
					} else {
						sendLine(ServiceProtocol.RESPONSE_FAILED);
					}
				} else if (ServiceProtocol.COMMAND_START_LOCAL_BACKUP.equals(requestLine)) {
					// start backup
					if (this.service.startBackup()) {
						sendLine(ServiceProtocol.RESPONSE_OK);
					} else {
						sendLine(ServiceProtocol.RESPONSE_FAILED);
					}
				} else if (ServiceProtocol.COMMAND_STOP_LOCAL_BACKUP.equals(requestLine)) {
					// stop backup
					if (this.service.stopBackup()) {
						sendLine(ServiceProtocol.RESPONSE_OK);
					} else {
						sendLine(ServiceProtocol.RESPONSE_FAILED);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					reader.close();
					this.reader = null;
					writer.close();
					this.writer = null;
					this.socket.close();
					this.socket = null;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				break;
			}
		}
		
		// Called however the loop ended: BYE, end of stream or read error.
		this.service.clearBackupTray();
		return;
	}
	

	/**
	 * Returns false rather than throwing if sendLine reports an IOException; the two send methods
	 * below work the same way.
	 */
	public boolean sendStartBackup() {
		try {
			this.sendLine(ServiceProtocol.COMMAND_START_LOCAL_BACKUP);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	public boolean sendStatus(int status) {
		try {
			this.sendLine(ServiceProtocol.COMMAND_STATUS + " " + Integer.toString(status));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	
	public boolean sendStatusMessage(String message) {
		// Carriage returns and line feeds become spaces so the message stays one protocol line,
		// e.g. 'Done\r\nOK' becomes 'Done  OK'; a null message throws NullPointerException.
		String singleLineMessage = message.replace('\n', ' ');
		singleLineMessage = singleLineMessage.replace('\r', ' ');
		try {
			this.sendLine(ServiceProtocol.COMMAND_STATUS_MESSAGE + " " + singleLineMessage);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	
	public void onStatus(int status) {
		return;
	}
	
	 
	/**
	 * Writes the specified text followed by a new line to the output stream.
	 * 
	 * @param		line	text followed by a new line
	 * @return      void
	 */
	private synchronized void sendLine(String line) throws IOException {
		// sendLine and write lock this connection, so a line pushed from another thread cannot
		// interleave with a reply written by run.
		write(line + "\n");
	}
	
	
	private synchronized void write(String data) throws IOException {
		writer.print(data);
		// Auto-flush in PrintWriter fires only on println, so this flush is what sends the printed
		// line.
		writer.flush();
	}

}
