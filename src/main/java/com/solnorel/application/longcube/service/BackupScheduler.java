package com.solnorel.application.longcube.service;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.log.StderrLog;
import com.solnorel.application.longcube.localbackup.log.StdoutLog;
import com.solnorel.util.Clock;
import com.solnorel.xml.XmlConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Polls every checkInterval and starts a backup once the persisted next backup time is reached.
 * The loop never exits.
 */
public class BackupScheduler extends Thread {
	// Check every 10 seconds
	private static long checkInterval = 10000;
	/**
	 * This is static, as are scheduleConfig and the periods, so the values are shared by every
	 * scheduler instance. Constructing a second scheduler replaces scheduleConfig for all of them.
	 */
	private static long lastBackupTime = 0;
	/**
	 * 600000 ms. The schedule is consulted only when this much time has passed since
	 * lastBackupTime. The initial 0 lets the first pass check at once.
	 */
	private static long backupPeriod = 10*60*1000;
	// Check storage accessibility in every 20 seconds
	private static long storageCheckPeriod = 20*1000;
	private long lastStorageCheckTime = 0;

	long nextBackupTime = System.currentTimeMillis();
	// Initial delay before the first check
	long startDelay = 10*1000;
	/**
	 * 20000 ms in total: run waits startDelay, may start LongCube, then waits the remaining 10000
	 * ms.
	 */
	long startWaitTime = 2*startDelay;
	
	private LongCubeService service = null;
	private String configPath = null;
	private int backupType = -1;
	
	private static XmlConfig scheduleConfig = null;

	public BackupScheduler(LongCubeService service, String configPath, int backupType) {
		setName("BackupScheduler");
		this.service = service;
		this.configPath = configPath;
		this.scheduleConfig = new XmlConfig("schedule", this.configPath);
		this.backupType = backupType;
	}
	
	
	/**
	 * Returns -1 when the key is missing or not a number. The loop treats any negative value as
	 * "no scheduled backup".
	 */
	private long loadNextBackupTime() {
		scheduleConfig.reload();
		long nextBackupTime = -1;
		String nextBackupTimeString = scheduleConfig.getString("schedule.next_backup_time");
		if (nextBackupTimeString != null) {
			try {
				nextBackupTime = Long.parseLong(nextBackupTimeString);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nextBackupTime = -1;
			}
		}
		return nextBackupTime;
	}
	
	
	public void setNextBackupTime(long nextBackupTime) {
		// The value is persisted before lastBackupTime is reset, so the next pass rereads it from
		// the file.
		this.nextBackupTime = nextBackupTime;
		saveSchedule();
		// This is necessary for scheduler to refresh itself
		this.lastBackupTime = 0;
	}
	
	
	private void saveSchedule() {
		scheduleConfig.setValue("schedule.next_backup_time", Long.toString(this.nextBackupTime));
		// This is only a readable copy. loadNextBackupTime reads the numeric key alone.
		scheduleConfig.setValue("schedule.next_backup_time_display", Clock.formatTime(this.nextBackupTime));
		scheduleConfig.save();
	}
	
	/**
	 * Reads a line from the specified input stream, which terminates with a new line.
	 * 
	 * @param		in	input stream
	 * @return      text read from the input stream terminated with a new line
	 */
	private String readLine(InputStream in) throws IOException {
		int inByte;
		StringBuffer lineBuf = new StringBuffer();
		// Each byte becomes one char, so only single-byte text survives. NUL bytes are dropped.
		// Null is returned only at end of stream with nothing read.
		while ((inByte = in.read()) != '\n') {
			if (inByte == -1) {
				// input stream closed
				if (lineBuf.length() > 0) {
					return lineBuf.toString();
				} else {
					return null;
				}
			} else {
				if (inByte != 0) {
					lineBuf.append((char)inByte);
				}
			}
		}
		return lineBuf.toString();
	}

	
	/**
	 * Writes the specified text followed by a new line to the stream.
	 * 
	 * @param		out	OutputStream
	 * @return      void
	 */
	private void writeLine(OutputStream out, String line) throws IOException {
		writeBytes(out, line + "\n");
	}
	
	
	private void writeBytes(OutputStream out, String line) throws IOException {
		// getBytes() uses the platform default charset.
		out.write(line.getBytes());
		out.flush();
	}

	
	public void run() {
		try {
			Thread.sleep(startDelay);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (!service.isMediaCenterConnected()) {
			AppConfig.startLongCube();
		}
		
		try {
			Thread.sleep(startWaitTime - startDelay);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		if (this.backupType == 0) {
			if (LocalBackupMain.isBackupRunning()) {
				// a running marker is left over, so clear it and start a backup
				LocalBackupMain.deleteRunningMarker();
				this.service.startBackup();
				this.lastBackupTime = System.currentTimeMillis();
			}
		}
		
		long startTime = System.currentTimeMillis();
		long lastTime = startTime;
		nextBackupTime = this.loadNextBackupTime();
		// 7*24*60*60*1000 = 604800000 fits in an int, so this can't overflow. A -1 from
		// loadNextBackupTime never triggers the start.
		if (nextBackupTime > startTime + 7*24*60*60*1000) {
			// start a backup if next backup time is more than a week away
			this.service.startBackupWithCode(this.backupType);
			this.lastBackupTime = startTime;
		}
		while (true) {
			long currentTime = System.currentTimeMillis(); 
			long backupInterval = currentTime - this.lastBackupTime;
			if (backupInterval > backupPeriod) {
				nextBackupTime = this.loadNextBackupTime();
				if (nextBackupTime >= 0) {
					// lastTime is ahead of now only if the clock moved backwards since the last
					// gated pass. In that case a backup is started at once.
					if (lastTime > currentTime) {
						// time adjusted
						// immediate backup
						this.service.startBackupWithCode(this.backupType);
						this.lastBackupTime = currentTime;
					}
					lastTime = currentTime;
					// nextBackupTime is not advanced here. Unless setNextBackupTime changes it, a
					// past time fires again each time backupPeriod elapses.
					if (nextBackupTime <= currentTime) {
						// backup time
						if (!this.service.startBackupWithCode(this.backupType)) {
							StderrLog.log("Failed to start backup");
						}
						this.lastBackupTime = currentTime;
					} else if ((nextBackupTime - currentTime) < checkInterval) {
						try {
							Thread.sleep((nextBackupTime - currentTime));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (!this.service.startBackupWithCode(this.backupType)) {
							StderrLog.log("Failed to start backup");
						}
						this.lastBackupTime = currentTime;
					}
				}
				
				// This runs inside the backupPeriod gate, so it is limited by both periods.
				if (this.backupType == 0 &&
					 currentTime >= (this.lastStorageCheckTime + storageCheckPeriod)	) {
					if (LocalBackupMain.hasStorageInaccessibleMarker()) {
						String []storageInfo = LocalBackupMain.readStorageInaccessibleMarker();
						// The marker must yield exactly two non-null entries, which are passed to
						// findBackupDrive.
						if (storageInfo != null &&
								storageInfo.length == 2 &&
								storageInfo[0] != null &&
								storageInfo[1] != null) {
							if (LocalBackupMain.findBackupDrive(storageInfo[0], storageInfo[1]) != null) {
								// storage info match, the target connected
								StdoutLog.log("Start backup as backup storage becomes accessible");
								// the backup writes the marker again if it still cannot reach the storage
								LocalBackupMain.deleteStorageInaccessibleMarker();
								this.service.startBackup();
								this.lastBackupTime = currentTime;
							}
						} else {
							System.err.println("LocalBackupFailedDueToStorageInaccessible file format incorrect.");
						}
					}
					// This is updated whether or not a marker exists, so the next check waits a
					// full storageCheckPeriod.
					this.lastStorageCheckTime = currentTime;
				}
			}
			
			// sleep
			try {
				// An interrupt is only logged, and the loop keeps polling.
				Thread.sleep(checkInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
