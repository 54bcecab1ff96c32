/*
 * Writes one backup file at destination/LongCube_backup/folder/fileName, replacing any existing
 * file and creating missing parent directories. The file stays registered as a pending entry with
 * LocalBackupMain from construction until close. Writes and flushes go to the underlying
 * FileOutputStream only while it is open.
 */
package com.solnorel.application.longcube.localbackup.storage;

import com.solnorel.application.longcube.localbackup.LocalBackupMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * OutputStream that writes the incoming data to a file in the local backup
 * storage.
 * 
 */
public class BackupFileOutputStream extends StorageOutputStream {

	private FileOutputStream stream = null;

	private String folder = null;

	private String fileName = null;

	public BackupFileOutputStream(String backupDestination, String folder, String fileName)
		throws IOException {

		this.folder = folder;
		this.fileName = fileName;

		File file = new File(backupDestination + File.separator + "LongCube_backup" + File.separator
			+ folder + File.separator + fileName);
		if (file.exists()) {
			file.delete();
		}

		File parent = file.getParentFile();
		if (parent != null) {
			if (!parent.exists()) {
				parent.mkdirs();
			}
		}

		file.createNewFile();
		stream = new FileOutputStream(file);

		// The entry is registered only after the stream opens, so if any earlier step throws, no
		// pending entry is added.
		LocalBackupMain.appendPendingEntry(folder, fileName);
	}

	@Override
	public void write(int n)
		throws IOException {

		if (stream != null) {
			stream.write(n);
		}
	}

	@Override
	public void write(byte stuff[])
		throws IOException {

		if (stream != null) {
			stream.write(stuff);
		}
	}

	@Override
	public void write(byte stuff[], int offset, int count)
		throws IOException {

		if (stream != null) {
			stream.write(stuff, offset, count);
		}
	}

	@Override
	public void flush()
		throws IOException {

		if (stream != null) {
			stream.flush();
		}
	}

	@Override
	public void close()
		throws IOException {

		if (stream != null) {
			stream.flush();
			stream.close();
			// Nulling the stream makes later writes and a repeated close do nothing, though
			// removePendingEntry still runs on every close.
			stream = null;
		}

		LocalBackupMain.removePendingEntry(folder, fileName);
	}
}
