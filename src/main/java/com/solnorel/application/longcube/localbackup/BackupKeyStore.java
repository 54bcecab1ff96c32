/*
 * Writes the backup's security key bytes to a drive the user picks, and later finds them again by
 * comparing digests. saveKeyToUsb asks for the password and then for a drive. It writes the key
 * into a folder named .LongCube_backup_key under that drive's root, in a file named after the
 * backup destination id. findMatchingKey searches drive roots for such files and passes each
 * file's bytes through CipherUtil.digest. It returns the bytes of the first file whose digest
 * begins with the given bytes, exactly as read from disk.
 */
package com.solnorel.application.longcube.localbackup;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import com.solnorel.ui.AppContext;
import com.solnorel.ui.DriveChooserDialog;

public class BackupKeyStore {

	/**
	 * Returns without writing if the password dialog is not confirmed or no drive is chosen;
	 * otherwise it reports success or failure in a message dialog.
	 */
	public static void saveKeyToUsb() {
		boolean isAuthenticated = LocalBackupMain.showPasswordDialog(true);
		if (!isAuthenticated) {
			return;
		}

		boolean isKeySaved = false;

		File thumbDriveRoot = chooseUsbDrive();
		if (thumbDriveRoot == null) {
			return;
		}
		File keyDir = new File(thumbDriveRoot.getAbsolutePath() + File.separator + ".LongCube_backup_key");
		if (!keyDir.exists()) {
			keyDir.mkdir();
		}
		// The path built here, root/.LongCube_backup_key/<destination id>_key, is the one the
		// first pass of findMatchingKey checks directly on each drive.
		File file = new File(keyDir.getAbsolutePath() + File.separator + LocalBackupMain.getBackupDestinationId() + "_key");
		byte[] encryptedKey = LocalBackupMain.getSecurityKey();
		try {
			// An IOException leaves isKeySaved false, which selects the error dialog below.
			com.solnorel.util.FileUtil.writeBytes(file, encryptedKey);
			isKeySaved = true;
		} catch (IOException e) {
		}
		if (isKeySaved) {
			JOptionPane.showMessageDialog(LocalBackupMain.getMainWindow(),
				LocalizedStrings.localize("data_encryption_key_has_been_successfully_saved_to_") + thumbDriveRoot.getAbsolutePath() + LocalizedStrings.localize(".")
						+ LocalizedStrings.localize(" Please label the thumb drive and keep it properly. You can use it as a key to restore your data later."),
				LocalizedStrings.localize("data_encryption_key_saved"), JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(LocalBackupMain.getMainWindow(), LocalizedStrings.localize("data_encryption_key_has_not_been_saved"),
				LocalizedStrings.localize("data_encryption_key_not_saved"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns the raw file bytes, not their digest, or null when no file on any non-floppy root
	 * matches. key must be non-null, since keyMatches reads its length.
	 */
	public static byte[] findMatchingKey(byte[] key) {
		byte[] result = null;

		boolean foundMatchingKey = false;
		File[] fsRoots = com.solnorel.util.SystemInfo.listDrives();

		// First look for the key file named after this backup on every non-floppy root.
		for (int i = 0; i < fsRoots.length; i++) {
			if (AppContext.getFileChooser().getFileSystemView().isFloppyDrive(fsRoots[i])) {
				continue;
			}
			File file = new File(fsRoots[i].getAbsolutePath() + File.separator + ".LongCube_backup_key" + File.separator + LocalBackupMain.getBackupDestinationId()
					+ "_key");
			if (file.exists()) {
				byte[] encryptedKey;
				try {
					encryptedKey = com.solnorel.util.FileUtil.readBytes(file);
					byte[] decryptedKey = com.solnorel.crypto.CipherUtil.digest(encryptedKey);
					foundMatchingKey = keyMatches(key, decryptedKey);
					if (foundMatchingKey) {
						result = encryptedKey;
						break;
					}
				} catch (IOException e) {
					continue;
				}
			}
		}

		// The second pass reads every file in each key folder, including the one the first pass
		// already tried. The break at 101 stops the outer loop at the first match on any root.
		if (!foundMatchingKey) {
			// Otherwise try every file in the key folders.
			for (int i = 0; i < fsRoots.length; i++) {
				if (AppContext.getFileChooser().getFileSystemView().isFloppyDrive(fsRoots[i])) {
					continue;
				}
				File keyDir = new File(fsRoots[i].getAbsolutePath() + File.separator + ".LongCube_backup_key");
				if (keyDir.exists()) {
					File[] files = keyDir.listFiles();
					for (int j = 0; j < files.length; j++) {
						byte[] encryptedKey;
						try {
							encryptedKey = com.solnorel.util.FileUtil.readBytes(files[j]);
							byte[] decryptedKey = com.solnorel.crypto.CipherUtil.digest(encryptedKey);
							foundMatchingKey = keyMatches(key, decryptedKey);
							if (foundMatchingKey) {
								result = encryptedKey;
								break;
							}
						} catch (IOException ex) {
							continue;
						}
					}
				}
				if (foundMatchingKey) {
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Prefix test: true when decryptedKey is non-null, at least as long as key, and starts with
	 * the same bytes. Example: key {1,2} matches decryptedKey {1,2,9} but not {1} or {1,3,9}. An
	 * empty key matches any non-null digest.
	 */
	private static boolean keyMatches(byte[] key, byte[] decryptedKey) {
		if (decryptedKey == null || decryptedKey.length < key.length) {
			return false;
		}
		for (int k = 0; k < key.length; k++) {
			if (decryptedKey[k] != key[k]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the selected drive only when the dialog returns 1 and the selection exists;
	 * otherwise it returns null, which makes saveKeyToUsb stop.
	 */
	private static File chooseUsbDrive() {
		File possibleUsbRoot = null;
		DriveChooserDialog chooser = new DriveChooserDialog(LocalBackupMain.getMainWindow(), LocalizedStrings.localize("select_usb_flash_drive"), LocalizedStrings.localize("select_a_usb_flash_drive_to_store_data_encryption_key"), 2);
		int result = chooser.showDialog();
		if (result == 1) {
			File drive = chooser.getSelectedFile();
			if ((drive != null) && drive.exists()) {
				possibleUsbRoot = drive;
			}
		}

		return possibleUsbRoot;
	}
}
