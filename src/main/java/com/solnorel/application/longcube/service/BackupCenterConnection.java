/*
 * Runs one thread per backup-center socket: it greets with OK, then reads UTF-8 lines and applies
 * them to the service. A next backup time goes to the scheduler, and a status code or status
 * message is stored on the service. The loop ends on BYE, end of stream or a read error, after
 * which the streams are closed, the service is set to idle and clearMediaCenter is called. The
 * constructor starts the thread only when both streams were opened.
 */
package com.solnorel.application.longcube.service;

import com.solnorel.application.longcube.localbackup.log.StdoutLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class BackupCenterConnection extends Thread {
	private Socket socket = null;
	BufferedReader reader = null;
	PrintWriter writer = null;
	private LongCubeService service = null;
	private boolean finished = false;

	public BackupCenterConnection(LongCubeService service, Socket socket) {
		setName("BackupCenterCommunicationThread");
		this.service = service;
		this.socket = socket;
		try {
			this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "utf-8"));
			this.writer = new PrintWriter(new OutputStreamWriter(this.socket.getOutputStream(), "utf-8"), true);
		} catch (IOException e) {
			e.printStackTrace();
			// If either stream cannot be opened, the thread is never started and clearMediaCenter
			// is called at once instead of at the end of run.
			this.service.clearMediaCenter();
			return;
		}
		start();
	}
	

	/* Handles messages from the backup center until it says bye or the connection fails.
	 */
	public void run() {
		try {
			// If the greeting cannot be sent, the streams are closed and set to null, so the loop
			// below is skipped and run goes straight to the final status reset.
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
		
		String requestLine = null;
		while (	(this.reader != null) &&
				(this.writer != null) && 
				!this.finished) {
			try {
				requestLine = this.reader.readLine();
				StdoutLog.log("BackupCenterCommunicationThread: " + requestLine);
				// A null line (end of stream) is handled like BYE: BYE is sent back, then reader,
				// writer and socket are closed and nulled.
				if (requestLine == null || ServiceProtocol.COMMAND_BYE.equals(requestLine)) {
					// say bye and shutdown socket
					this.sendLine(ServiceProtocol.COMMAND_BYE);
					reader.close();
					this.reader = null;
					writer.close();
					this.writer = null;
					this.socket.close();
					this.socket = null;
					break;
				} else if (requestLine != null &&
						requestLine.startsWith(ServiceProtocol.COMMAND_NEXT_LOCAL_BACKUP_TIME + " ")) {
					if (requestLine.length() > ServiceProtocol.COMMAND_NEXT_LOCAL_BACKUP_TIME.length()) {
						String nextBackupTimeString = 
								requestLine.substring(ServiceProtocol.COMMAND_NEXT_LOCAL_BACKUP_TIME.length() + 1);
						if (nextBackupTimeString != null) {
							try {
								long nextBackupTime = Long.parseLong(nextBackupTimeString);
								BackupScheduler scheduleThread = this.service.getScheduleThread();
								if (scheduleThread != null) {
									scheduleThread.setNextBackupTime(nextBackupTime);
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
				} else if (requestLine != null &&
						requestLine.startsWith(ServiceProtocol.COMMAND_STATUS_MESSAGE + " ")) {
					if (requestLine.length() > ServiceProtocol.COMMAND_STATUS_MESSAGE.length()) {
						String statusMessage = 
						requestLine.substring(ServiceProtocol.COMMAND_STATUS_MESSAGE.length() + 1);
						if (statusMessage != null) {
							this.service.setStatusMessage(statusMessage);
						}
					}
				} else if (requestLine != null &&
						requestLine.startsWith(ServiceProtocol.COMMAND_STATUS + " ")) {
					if (requestLine.length() > ServiceProtocol.COMMAND_STATUS.length()) {
						String statusString = 
						requestLine.substring(ServiceProtocol.COMMAND_STATUS.length() + 1);
						if (statusString != null) {
							try {
								int status = Integer.parseInt(statusString);
								this.service.setStatus(status);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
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
		
		// Runs however the loop ended, so the last status received is replaced with idle once the
		// center disconnects.
		this.service.setStatus(ServiceProtocol.STATUS_IDLE);
		this.service.clearMediaCenter();
		return;
	}
	

	/**
	 * Writes the specified text followed by a new line to the output stream.
	 * 
	 * @param		line	text followed by a new line
	 * @return      void
	 */
	private synchronized void sendLine(String line) throws IOException {
		write(line + "\n");
	}
	
	
	private synchronized void write(String data) throws IOException {
		writer.print(data);
		// The PrintWriter auto-flushes only on println, so print needs this explicit flush to put
		// the line on the socket.
		writer.flush();
	}

}
