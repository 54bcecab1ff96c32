/*
 * Connects the media center to the main process over a local TCP socket using UTF-8 text lines.
 * registerMediaCenter opens the socket and the reader and writer shared by the other methods, so
 * it has to succeed before run or any send method is used. run reads commands and hands dialog
 * requests to the Swing event thread, while the send methods each write one line under a lock.
 */
package com.solnorel.application.longcube.mediacenter;

import com.solnorel.application.longcube.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import javax.swing.SwingUtilities;

public class MediaCenterIPCThread extends Thread {
	BufferedReader in = null;
	PrintWriter out = null;
	Socket cSocket;
	int port;
	boolean toBeStopped = false;

	public MediaCenterIPCThread() {
		setName("MediaCenterIPCThread");
	}

	public void run() {
		String msg = null;
		while (!toBeStopped) {
			try {
				// Blocks until the main process sends a line; null means the peer closed the
				// stream, and that ends the thread.
				msg = in.readLine();
				if (msg == null) {
					break;
				}
				if ("SHOW_MEDIA_CENTER_LOGIN".equals(msg)) {
					// Dialogs are shown through invokeLater because this reader thread is not the
					// Swing event thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							MediaCenterMain.showLoginDialog(null);
						}
					});
				} else if ("SHOW_MEDIA_CENTER_SIGNUP".equals(msg)) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							MediaCenterMain.showSignUpDialog();
						}
					});
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Registers with the main process.
	 *
	 * @return 1 on success, 2 if a media center is already registered, 0 on error
	 */
	public int registerMediaCenter() {
		AppConfig.saveSettings();
		String mainPortBk = AppConfig.getSetting("ipcp.backupmain");
		if (mainPortBk == null) {
			return 0;
		}
		try {
			port = Integer.parseInt(mainPortBk);
			cSocket = new Socket("127.0.0.1", port);

			in = new BufferedReader(new InputStreamReader(cSocket.getInputStream(), "utf-8"));
			out = new PrintWriter(new OutputStreamWriter(cSocket.getOutputStream(), "utf-8"), true);

			writeLine("MEDIA_CENTER");
			String response = null;

			response = in.readLine();
			// EXIST means another media center is already registered, so this connection is closed
			// and its fields are set back to null.
			if ("EXIST".equals(response)) {
				in.close();
				in = null;

				out.close();
				out = null;

				cSocket.close();
				cSocket = null;
				return 2;
			} else if (!"OK".equals(response)) {
				return 0;
			}

			return 1;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	public boolean updateAccount(String firstColumnValue) {
		try {
			writeLine("MEDIA_CENTER_ACCOUNT " + firstColumnValue);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean setStatus(int status) {
		try {
			writeLine("STATUS " + Integer.toString(status));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean setStatusMessage(String status) {
		// Line breaks become spaces so the message stays a single protocol line; e.g. "a\nb" is
		// sent as "STATUS_MESSAGE a b".
		status = status.replace('\n', ' ');
		status = status.replace('\r', ' ');

		try {
			writeLine("STATUS_MESSAGE " + status);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Synchronized so that lines written from different threads do not interleave.
	 */
	private synchronized void writeLine(String data) throws IOException {
		write(data + "\n");
	}

	private synchronized void write(String data) throws IOException {
		out.print(data);
		out.flush();
	}

}
