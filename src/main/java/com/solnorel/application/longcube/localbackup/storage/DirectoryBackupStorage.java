package com.solnorel.application.longcube.localbackup.storage;

import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

/**
 * BackupStorage that keeps its files in a directory below the local backup
 * destination.
 *
 */
public class DirectoryBackupStorage
	extends BackupStorage {

	public DirectoryBackupStorage(String name)
	{
		// pass the name to the BackupStorage
		super(name);
	}

	@Override
	public InputStream openStream(String fileName)
		throws FileNotFoundException
	{
// get backup path       
		String backupDestination = LocalBackupMain.getBackupDestination();
		// Returns null, not an exception, when the file is missing; callers must check for null.
		File file = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name + File.separator
			+ fileName);
		if (!file.exists()) {
			return null;
		}
		return new FileInputStream(file);
	}

	@Override
	public InputStream openStream(DigestInfo digest)
		throws FileNotFoundException
	{
		// Precondition: metadata holds a record for this digest.
		DestinationFilePool.DestinationRecord record = metadata.find(digest);
		return openStream(record.getDestinationPath());
	}

	@Override
	public StorageOutputStream openOutputStream(String fileName)
		throws IOException
	{
// get backup path
		String backupDestination = LocalBackupMain.getBackupDestination();
		return new BackupFileOutputStream(backupDestination, name, fileName);
	}

	/**
	 * Deletes the file, or only its link when other links to it remain.
	 */
	@Override
	public boolean removeFile(String fileName)
	{
// get backup path       
		String backupDestination = LocalBackupMain.getBackupDestination();
		File file = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name + File.separator
			+ fileName);

		// Files shared through links are deleted only when this is the last link; otherwise only
		// the link is removed and true is returned.
		DestinationFilePool.DestinationRecord record = metadata.findByPath(fileName);
		boolean deleted = true;
		if (record != null) {
			// clear the link to this file
			metadata.removeLinksByPath(fileName);
			// if we are the last link, delete
			if (record.getLinkCount() <= 1) {
				deleted = file.delete();
				metadata.markMissing(fileName);
			}
		}
		else {
			deleted = file.delete();
		}
		// attempt to set for delete on exit, in case we just couldn't delete it
		if (!deleted) {
			file.deleteOnExit();
		}
		return deleted;
	}

	/**
	 * Deletes the entry's file, or only its link when other links to it remain.
	 */
	@Override
	public boolean removeEntry(DigestInfo entry)
	{
		String backupDestination = LocalBackupMain.getBackupDestination();
		DestinationFilePool.DestinationRecord record = metadata.find(entry);
		File file = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name + File.separator
			+ (record != null ? record.getDestinationPath() : null));
		boolean deleted = true;
		if (record != null) {
			metadata.removeLink(entry);
			if (record.getLinkCount() <= 1) {
				deleted = file.delete();
				metadata.markMissing(record.getDestinationPath());
			}
		}
		else {
			deleted = file.delete();
		}
		// attempt to set for delete on exit, in case we just couldn't delete it
		if (!deleted) {
			file.deleteOnExit();
		}
		return deleted;
	}

	@Override
	public boolean removeFiles(String[] files)
	{
		// Keeps going after a failure so every file is tried; a null array counts as success.
		boolean all = true;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (!removeFile(files[i])) {
					all = false;
				}
			}
		}
		return all;
	}

	@Override
	public boolean removeEntries(DigestInfo[] entries)
	{
		// Keeps going after a failure so every entry is tried; a null array counts as success.
		boolean all = true;
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				if (!removeEntry(entries[i])) {
					all = false;
				}
			}
		}
		return all;
	}

	@Override
	public boolean exists(String fileName)
	{
// get backup path       
		String backupDestination = LocalBackupMain.getBackupDestination();
		String fileMain = null;
		// "/" stands for the storage folder itself.
		if (fileName.equals("/")) {
			fileMain = backupDestination + File.separator + "LongCube_backup" + File.separator + name + File.separator;
		}
		else {
			fileMain = backupDestination + File.separator + "LongCube_backup" + File.separator + name + File.separator
				+ fileName;
		}

		File file = new File(fileMain);
		return file.exists();
	}

	@Override
	public boolean exists(DigestInfo entry)
	{
		DestinationFilePool.DestinationRecord record = metadata.find(entry);
		return exists(record.getDestinationPath());
	}

	@Override
	public String[] listNames(String path)
	{
		String backupDestination = LocalBackupMain.getBackupDestination();
		File file = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name + File.separator
			+ path);
		if (file.isDirectory()) {

			// listFiles gives null on an I/O error; the method then returns null, as for a path
			// that is not a directory.
			File[] files = file.listFiles();
			if (files != null) {
				String[] names = new String[files.length];
				for (int i = 0; i < files.length; i++) {
					names[i] = files[i].getName();
				}
				return names;
			}
		}
		return null;
	}

	/**
	 * Lists the file names in the path that end with the specified string.
	 */
	@Override
	public String[] listNamesIn(String path, final String suffix)
	{
		String backupDestination = LocalBackupMain.getBackupDestination();
		File file = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name + File.separator
			+ path);
		if (file.isDirectory()) {

			File[] files = file.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					// The suffix match is case-sensitive, and an empty suffix matches every name.
					if (name == null) {
						return false;
					}
					if (name.endsWith(suffix)) {
						return true;
					}
					return false;
				}
			});

			if (files != null) {
				String[] names = new String[files.length];
				for (int i = 0; i < files.length; i++) {
					names[i] = files[i].getName();
				}
				return names;
			}
		}
		return null;
	}

	@Override
	public StorageEntry[] listEntries(String path)
	{
		// get backup path
		String backupDestination = LocalBackupMain.getBackupDestination();
		File file = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name + File.separator
			+ path);
		if (file.isDirectory()) {

			File[] files = file.listFiles();
			if (files != null) {
				StorageEntry[] names = new StorageEntry[files.length];
				for (int i = 0; i < files.length; i++) {
					// Entry paths are the given path joined to the child name, so they stay
					// relative to the storage folder.
					names[i] = new StorageEntry(path + File.separator + files[i].getName(),
						files[i].isDirectory());
				}
				return names;
			}
		}
		return null;
	}

	/**
	 * Lists the entries in the path whose names end with the specified string.
	 */
	@Override
	public StorageEntry[] listEntriesIn(String path, final String suffix)
	{
		String backupDestination = LocalBackupMain.getBackupDestination();
		File file = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name + File.separator
			+ path);
		if (file.isDirectory()) {

			File[] files = file.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					if (name == null) {
						return false;
					}
					if (name.endsWith(suffix)) {
						return true;
					}
					return false;
				}
			});

			if (files != null) {
				StorageEntry[] names = new StorageEntry[files.length];
				for (int i = 0; i < files.length; i++) {
					names[i] = new StorageEntry(path + File.separator + files[i].getName(),
						files[i].isDirectory());
				}
				return names;
			}
		}
		return null;
	}

	/**
	 * Creates the directory for the given path.
	 */
	@Override
	public boolean makeDir(String path)
	{
// get backup path
		String backupDestination = LocalBackupMain.getBackupDestination();
		String fileMain = null;
		if (path.equals("/")) {
			fileMain = backupDestination + File.separator + "LongCube_backup" + File.separator + name + File.separator;
		}
		else {
			fileMain = backupDestination + File.separator + "LongCube_backup" + File.separator + name + File.separator
				+ path;
		}

		File file = new File(fileMain);
		// mkdir creates only the last level; it returns false if a parent is missing or the
		// directory already exists.
		return file.mkdir();
	}

	@Override
	public boolean isAvailable()
	{
// get backup path
		String backupDestination = LocalBackupMain.getBackupDestination();

		if (backupDestination == null) {
			// the destination is not correctly configured
			return false;
		}

		File file = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name);
		// A missing storage folder triggers a search for another root holding it; a found root is
		// stored under backup.destination.
		if (!file.exists()) {
			// try to find a new destination
			String newDestination = com.solnorel.application.longcube.localbackup.
				LocalBackupMain.findBackupDrive(backupDestination, name);

			if (newDestination == null) {
				// didn't find one, leave now
				return false;
			}

			// okay, found a new root path
			backupDestination = newDestination;
			LocalBackupMain.setStringValue("backup.destination", newDestination);
		}

		// Rebuilt because the root may have changed above.
		file = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name);
		if (file.exists() && file.canRead()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isReachable()
	{
// get backup path
		String backupDestination = LocalBackupMain.getBackupDestination();

		if (backupDestination == null) {
			// the destination is not correctly configured
			return false;
		}

		File file = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name);
		if (!file.exists()) {

			String newDestination = com.solnorel.application.longcube.localbackup.
				LocalBackupMain.findBackupDrive(backupDestination, name);

			if (newDestination == null) {
				// didn't find one, leave now
				return false;
			}

			// okay, found a new root path
			backupDestination = newDestination;
			LocalBackupMain.setStringValue("backup.destination", newDestination);
		}

		// make the storage path
		file = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name);
		// Unlike isAvailable, this creates the storage folder when it is missing.
		if (!file.exists()) {
			// try to create it
			if (!file.mkdirs()) {
				return false;
			}
		}

		// Reachable means writable: a randomly named 8-character .tmp file is created and removed
		// to prove it.
		if (file.exists()) {
			String tempFileName = backupDestination + File.separator + "LongCube_backup" + File.separator + name
				+ File.separator + FileUtil.randomString(8) + ".tmp";
			File tempFile = new File(tempFileName);
			try {
				if (!tempFile.createNewFile()) {
					// could not create the temp file
					return false;
				}
				// A temp file that cannot be deleted now is removed at JVM exit, and the check
				// still passes.
				if (!tempFile.delete()) {
					tempFile.deleteOnExit();
				}
				return true;
			}
			catch (IOException ioe) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Writes the given lines to the computer name files, beside and inside the
	 * storage folder.
	 */
	@Override
	public void writeComputerName(String[] lines)
		throws IOException
	{
		// get backup path         
		String backupDestination = LocalBackupMain.getBackupDestination();
		// Two copies are written, one beside the storage folder and one inside it; if the first
		// write throws, the second is never written.
		File besideFile = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name
			+ "_computer_name");
		FileUtil.writeLines(besideFile, lines);

		File insideFile = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name + File.separator
			+ name + "_computer_name");
		FileUtil.writeLines(insideFile, lines);
	}

	/**
	 * Writes the given lines to the verification file.
	 */
	@Override
	public void writeVerification(String[] lines)
		throws IOException
	{
		// get backup path
		String backupDestination = LocalBackupMain.getBackupDestination();
		// The verification file lives in the info folder inside the storage folder.
		File verificationFile = new File(backupDestination + File.separator + "LongCube_backup" + File.separator + name
			+ File.separator + "info" + File.separator + "verification");
		FileUtil.writeLines(verificationFile, lines);
	}
}
