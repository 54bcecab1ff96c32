package com.solnorel.application.longcube.localbackup.storage;

import com.solnorel.application.longcube.localbackup.LocalBackupDatabase.FileRecord;
import com.solnorel.application.longcube.localbackup.FileRecord.BackupFileRecord;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.BackupException2;
import com.solnorel.application.longcube.localbackup.restore.RestoreTask;
import com.solnorel.crypto.CipherUtil;
import com.solnorel.crypto.DigestUtil;
import com.solnorel.crypto.ProgressCallback;
import com.solnorel.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * BackupStore wraps a StorageBackend source together with a BackupStorage
 * and provides the copy/read/restore/verify operations used by the backup engine.
 * <p>
 * Progress is reported to the active RestoreTask returned by
 * {@link LocalBackupMain#getRestoreTask()}.
 */

public class BackupStore {
	/**
	 * Read buffer for the copy and restore loops: 131072 bytes (128 KiB), allocated anew on each
	 * call.
	 */
	private int bufferSize = 131072;
	/**
	 * Fetched from LocalBackupMain.getSecurityKey on the first restore and kept for later ones.
	 */
	private byte[] key = null;

	private StorageBackend source = null;
	private BackupStorage storage = null;			// opens stored files and holds their metadata

	// Progress report intervals and byte count of the running operation
	long firstProgressIntervalMs = 500;
	/**
	 * The first progress report waits firstProgressIntervalMs, later ones progressIntervalMs, each
	 * measured from the previous report.
	 */
	long progressIntervalMs = 500;
	/**
	 * Shared by every operation on this instance and set to 0 at the start and on the normal end
	 * of each copy or restore.
	 */
	long bytesDone = 0;

	/**
	 * Template digest; operations clone it, so this instance itself is never updated. It stays
	 * null if SHA-256 is unavailable.
	 */
	MessageDigest digest = null;

	public BackupStore(StorageBackend source, BackupStorage storage) {
		this.source = source;
		this.storage = storage;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (java.security.NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns the underlying storage backend.
	 */
	public StorageBackend getSource() {
		return source;
	}

	/**
	 * Copies the raw file at the given path in storage to a local file,
	 * computing the SHA-256 digest while copying.
	 *
	 * @param sourcePath  the path in the storage backend
	 * @param dest        the local destination file
	 * @return the SHA-256 digest of the copied file
	 * @throws IOException if the copy fails
	 */
	public byte[] copyToFile(String sourcePath, File dest, long totalBytes) throws IOException, FileNotFoundException, CloneNotSupportedException {
		InputStream is = null;
		File parentFile = dest.getParentFile();
		// Parent directories are created first so that createNewFile and FileOutputStream can open
		// a new path.
		if(parentFile!=null && !parentFile.exists()) parentFile.mkdirs();
		dest.createNewFile();

		is = storage.openStream(sourcePath);

		// copyStream closes the stream both on normal end and on IOException.
		return copyStream(is, dest, totalBytes);
	}

	/**
	 * Copies bytes from the input stream to the destination file,
	 * computing SHA-256 concurrently. Reports progress to the active RestoreTask.
	 * Closes the input stream when done.
	 *
	 * @param is             the input stream to copy from
	 * @param dest           the local destination file to write to
	 * @return the SHA-256 digest of the copied data, or null if the stream or file is null
	 * @throws IOException if the copy fails
	 */
	private byte[] copyStream(InputStream is, File dest, long totalBytes) throws IOException, CloneNotSupportedException {
		FileOutputStream os = null;

		long nextTime = System.currentTimeMillis();
		// A null stream or destination returns null instead of a digest, and nothing is written.
		if(is==null || dest == null) return null;

		MessageDigest localDigest = null;
		try
		{
			// Clone so this call's updates never touch the shared template digest.
			localDigest = (MessageDigest) digest.clone();
		}
		catch (CloneNotSupportedException e1)
		{
			throw e1;
		}

		localDigest.reset();
		// True until the first progress report is sent, which selects the first interval over the
		// regular one.
		boolean priority = true;

		os = new FileOutputStream(dest);

		byte[] buffer = new byte[bufferSize];
		int len;

		bytesDone = 0;
		// Bytes since the last pauseForMouse call. With a full 131072-byte read, 131072 > 65536,
		// so every full buffer triggers a call.
		long bytesAfterLastMouseUpdate = 0;
		int mouseActiveCounter = 0;
		RestoreTask restore = LocalBackupMain.getRestoreTask();
		try {
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				localDigest.update(buffer, 0, len);
				bytesAfterLastMouseUpdate += len;
				bytesDone += len;
				if(restore!=null) {
					// Cancellation ends the loop early; both streams are still closed and the
					// digest of the bytes written so far is returned.
					if(restore.isCancelled3()) break;
					if(bytesAfterLastMouseUpdate > 65536)
					{
						restore.pauseForMouse();
						bytesAfterLastMouseUpdate = 0;
					}
					long current = System.currentTimeMillis();
					if(priority)
					{
						if((current-nextTime)>firstProgressIntervalMs)
						{
							restore.markCopied(dest.getAbsolutePath(), totalBytes, bytesDone);
							nextTime = current;
							priority = false;
						}
					}
					else if((current-nextTime)>progressIntervalMs)
					{
						restore.markCopied(dest.getAbsolutePath(), totalBytes, bytesDone);
						nextTime = current;
					}
				}
			}
			// Reset so getBytesDone reports 0 once the copy has finished.
			bytesDone = 0;
			is.close();
			is = null;
			os.close();
			os = null;
		}
		catch(IOException e)
		{
			// On IOException both streams are closed quietly and the original exception is
			// rethrown.
			if(is!=null)
			{
				try { is.close(); is = null;} catch(Exception ex) {}
			}
			if(os!=null)
			{
				try { os.close(); os = null; } catch(Exception ex) {}
			}
			throw e;
		}

		// The digest covers exactly the bytes written to dest.
		return localDigest.digest();
	}





	/**
	 * Reads the file at the given path in storage as lines of text.
	 *
	 * @param sourcePath  the path of the file in storage
	 * @return the lines of the file, or null if it could not be opened
	 */
	public String[] readLines(String sourcePath) throws FileNotFoundException, IOException
	{
		String[] lines = null;
		InputStream is = null;


		is = storage.openStream(sourcePath);

		// A null stream gives null, not an empty array.
		if(is!=null)
		{
			lines = FileUtil.readLines(is);
		}
		return lines;
	}

	/**
	 * Decrypts and unzips the stored file at the given path into destinationFile.
	 *
	 * @return the SHA-256 digest of the restored plaintext bytes
	 */
	public byte[] decryptToFile(String sourcePath, File destinationFile, long totalBytes) throws IOException,
	NoSuchProviderException, FileNotFoundException, BackupException2, NoSuchAlgorithmException,
	NoSuchPaddingException, InvalidKeyException,
	InvalidAlgorithmParameterException,
	CloneNotSupportedException
	{
		// A single path goes through the same multi-part routine.
		return restoreFiles(new String[]{sourcePath}, destinationFile, totalBytes);
	}

	/**
	 * Restores each path in order and appends its plaintext to one destination file, so the
	 * returned digest covers the concatenation.
	 */
	private byte[] restoreFiles(String[] filePaths, File destinationFile, long totalBytes) throws IOException,
	NoSuchProviderException, FileNotFoundException, BackupException2,
	NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
	CloneNotSupportedException
	{
		// The key is fetched once and kept. Without one, BackupException2 is thrown before the
		// destination file is created or truncated.
		if(key==null) key = LocalBackupMain.getSecurityKey();
		if(key==null) throw new com.solnorel.application.longcube.localbackup.BackupException2();
		File parentFile = destinationFile.getParentFile();
		if(parentFile!=null && !parentFile.exists()) parentFile.mkdirs();
		destinationFile.createNewFile();
		// Each stored file begins with a header: 2-byte identifier, 1-byte key mask, 16-byte IV,
		// 16-byte salt and 48-byte protected key, 2+1+16+16+48 = 83 bytes before the ciphertext.
		byte[] fileIdentifier = new byte[2];
		byte[] keyMask = new byte[1];
		byte[] iv = new byte[16];
		byte[] salt = new byte[16];
		byte[] protectedKey = new byte[48];
		boolean priority = true;

		InputStream is = null;
		FileOutputStream fos = null;
		// The destination is opened once, outside the loop, so every part appends to it; opening
		// it truncates earlier content.
		fos = new FileOutputStream(destinationFile);
		long nextTime = System.currentTimeMillis();
		BufferedOutputStream bos = null;
		byte[] buffer = new byte[bufferSize];
		int len;
		bytesDone = 0;
		long bytesAfterLastMouseUpdate = 0;
		int mouseActiveCounter = 0;
		RestoreTask restore = LocalBackupMain.getRestoreTask();
		MessageDigest localDigest = null;
		try
		{
			localDigest = (MessageDigest) digest.clone();
		}
		catch (CloneNotSupportedException e1)
		{
			throw e1;
		}

		localDigest.reset();

		if(filePaths!=null)
		{
			for(int i=0;i<filePaths.length;i++)
			{
				is = storage.openStream(filePaths[i]);

				if(is==null)
				{
					System.err.println("Failed to open file input stream for file: "+filePaths[i]);
					throw new IOException("Failed to open file input stream for file: "+filePaths[i]);
				}

				// The identifier and mask reads need at least one byte. The IV, salt and key reads
				// must fill their arrays, or the part is rejected.
				if(is.read(fileIdentifier, 0, 2) <=0)
				{
					System.err.println("Failed to open file input stream for file: "+filePaths[i]);
					throw new IOException("Failed to open file input stream for file: "+filePaths[i]);
				}
				if(is.read(keyMask, 0, 1) <=0)
				{
					System.err.println("Failed to open file input stream for file: "+filePaths[i]);
					throw new IOException("Failed to open file input stream for file: "+filePaths[i]);
				}
				if(is.read(iv, 0, 16) < 16)
				{
					System.err.println("Failed to open file input stream for file: "+filePaths[i]);
					throw new IOException("Failed to open file input stream for file: "+filePaths[i]);
				}
				if(is.read(salt, 0, 16) < 16)
				{
					System.err.println("Failed to open file input stream for file: "+filePaths[i]);
					throw new IOException("Failed to open file input stream for file: "+filePaths[i]);
				}
				if(is.read(protectedKey, 0, 48) < 48)
				{
					System.err.println("Failed to open file input stream for file: "+filePaths[i]);
					throw new IOException("Failed to open file input stream for file: "+filePaths[i]);
				}

				// The per-file AES key is recovered from the protected key using the security key
				// and the header's salt.
				byte[] secret = CipherUtil.decryptKey(key, salt, protectedKey);
				SecretKeySpec secretKey = new SecretKeySpec(secret, "AES");

				IvParameterSpec ivSpec = new IvParameterSpec(iv);

				Cipher cipher = null;
				try
				{
					// Registers the BouncyCastle provider, which the "BC" lookup on the next line
					// requires.
					Security.addProvider(new BouncyCastleProvider());
					cipher = Cipher.getInstance("AES/CBC/PKCS5Padding","BC");
					cipher.init (Cipher.DECRYPT_MODE, secretKey, ivSpec);
				}
				catch (NoSuchProviderException e)
				{
					e.printStackTrace();
					throw e;
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
					throw e;
				}
				catch (NoSuchPaddingException e)
				{
					e.printStackTrace();
					throw e;
				}
				catch (InvalidKeyException e)
				{
					e.printStackTrace();
					throw e;
				}
				catch (InvalidAlgorithmParameterException e)
				{
					e.printStackTrace();
					throw e;
				}
				CipherInputStream cis = new CipherInputStream(is, cipher);
				ZipInputStream zis = new ZipInputStream(cis);
				// Only the first zip entry is read: zis.read returns -1 at the end of the current
				// entry.
				ZipEntry entry = zis.getNextEntry();
				try {
					while ((len = zis.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						localDigest.update(buffer, 0, len);
						bytesAfterLastMouseUpdate += len;
						bytesDone += len;
						if(restore!=null)
						{
							// Cancellation stops only this part; the loop then closes its streams
							// and goes on to the next path.
							if(restore.isCancelled3()) break;
							if(bytesAfterLastMouseUpdate > 65536)
							{
								restore.pauseForMouse();
								bytesAfterLastMouseUpdate = 0;
							}

							long current = System.currentTimeMillis();
							if(priority)
							{
								if((current-nextTime)>firstProgressIntervalMs)
								{
									restore.markCopied(destinationFile.getAbsolutePath(), totalBytes, bytesDone);
									nextTime = current;
									priority = false;
								}
							}
							else if((current-nextTime)>progressIntervalMs)
							{
								restore.markCopied(destinationFile.getAbsolutePath(), totalBytes, bytesDone);
								nextTime = current;
							}
						}
					}
					// Closed innermost first and set to null, so the finally block closes only
					// streams that are still open.
					zis.close();
					zis = null;
					cis.close();
					cis = null;
					is.close();
					is = null;
				}
				catch(IOException e)
				{
					if(zis!=null)
					{
						zis.close();
						zis = null;
					}
					if(cis!=null)
					{
						cis.close();
						cis = null;
					}
					if(is!=null)
					{
						is.close();
						is = null;
					}
					e.printStackTrace();
					throw e;
				}
				finally
				{
					if(zis!=null)
					{
						zis.close(); zis = null;
					}
					if(cis!=null)
					{
						cis.close(); cis = null;
					}
					if(is!=null)
					{
						is.close(); is = null;
					}
				}
			}
		}
		// Reset so getBytesDone reports 0 after the restore.
		bytesDone = 0;
		fos.close();
		fos = null;
		return localDigest.digest();
	}

	/**
	 * Same as restoreFiles, except each part is opened from its DigestInfo block instead of a
	 * path.
	 */
	private byte[] restoreEntries(DigestInfo[] filePaths, File destinationFile, long totalBytes) throws IOException,
	NoSuchProviderException, FileNotFoundException, BackupException2,
	NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
	CloneNotSupportedException
	{
		if(key==null) key = LocalBackupMain.getSecurityKey();
		if(key==null) throw new com.solnorel.application.longcube.localbackup.BackupException2();
		File parentFile = destinationFile.getParentFile();
		if(parentFile!=null && !parentFile.exists()) parentFile.mkdirs();
		destinationFile.createNewFile();
		byte[] fileIdentifier = new byte[2];
		byte[] keyMask = new byte[1];
		byte[] iv = new byte[16];
		byte[] salt = new byte[16];
		byte[] protectedKey = new byte[48];
		boolean priority = true;

		InputStream is = null;
		FileOutputStream fos = null;
		fos = new FileOutputStream(destinationFile);
		long nextTime = System.currentTimeMillis();
		BufferedOutputStream bos = null;
		byte[] buffer = new byte[bufferSize];
		int len;
		bytesDone = 0;
		long bytesAfterLastMouseUpdate = 0;
		int mouseActiveCounter = 0;
		RestoreTask restore = LocalBackupMain.getRestoreTask();
		MessageDigest localDigest = null;
		try
		{
			localDigest = (MessageDigest) digest.clone();
		}
		catch (CloneNotSupportedException e1)
		{
			throw e1;
		}

		localDigest.reset();

		if(filePaths!=null)
		{
			for(int i=0;i<filePaths.length;i++)
			{
				is = storage.openStream(filePaths[i]);

				if(is==null)
				{
					System.err.println("Failed to open file input stream for file: "+filePaths[i]);
					throw new IOException("Failed to open file input stream for file: "+filePaths[i]);
				}

				if(is.read(fileIdentifier, 0, 2) <=0)
				{
					System.err.println("Failed to open file input stream for file: "+filePaths[i]);
					throw new IOException("Failed to open file input stream for file: "+filePaths[i]);
				}
				if(is.read(keyMask, 0, 1) <=0)
				{
					System.err.println("Failed to open file input stream for file: "+filePaths[i]);
					throw new IOException("Failed to open file input stream for file: "+filePaths[i]);
				}
				if(is.read(iv, 0, 16) < 16)
				{
					System.err.println("Failed to open file input stream for file: "+filePaths[i]);
					throw new IOException("Failed to open file input stream for file: "+filePaths[i]);
				}
				if(is.read(salt, 0, 16) < 16)
				{
					System.err.println("Failed to open file input stream for file: "+filePaths[i]);
					throw new IOException("Failed to open file input stream for file: "+filePaths[i]);
				}
				if(is.read(protectedKey, 0, 48) < 48)
				{
					System.err.println("Failed to open file input stream for file: "+filePaths[i]);
					throw new IOException("Failed to open file input stream for file: "+filePaths[i]);
				}

				byte[] secret = CipherUtil.decryptKey(key, salt, protectedKey);
				SecretKeySpec secretKey = new SecretKeySpec(secret, "AES");

				IvParameterSpec ivSpec = new IvParameterSpec(iv);

				Cipher cipher = null;
				try
				{
					Security.addProvider(new BouncyCastleProvider());
					cipher = Cipher.getInstance("AES/CBC/PKCS5Padding","BC");
					cipher.init (Cipher.DECRYPT_MODE, secretKey, ivSpec);
				}
				catch (NoSuchProviderException e)
				{
					e.printStackTrace();
					throw e;
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
					throw e;
				}
				catch (NoSuchPaddingException e)
				{
					e.printStackTrace();
					throw e;
				}
				catch (InvalidKeyException e)
				{
					e.printStackTrace();
					throw e;
				}
				catch (InvalidAlgorithmParameterException e)
				{
					e.printStackTrace();
					throw e;
				}
				CipherInputStream cis = new CipherInputStream(is, cipher);
				ZipInputStream zis = new ZipInputStream(cis);
				ZipEntry entry = zis.getNextEntry();
				try {
					while ((len = zis.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						localDigest.update(buffer, 0, len);
						bytesAfterLastMouseUpdate += len;
						bytesDone += len;
						if(restore!=null)
						{
							if(restore.isCancelled3()) break;
							if(bytesAfterLastMouseUpdate > 65536)
							{
								restore.pauseForMouse();
								bytesAfterLastMouseUpdate = 0;
							}

							long current = System.currentTimeMillis();
							if(priority)
							{
								if((current-nextTime)>firstProgressIntervalMs)
								{
									restore.markCopied(destinationFile.getAbsolutePath(), totalBytes, bytesDone);
									nextTime = current;
									priority = false;
								}
							}
							else if((current-nextTime)>progressIntervalMs)
							{
								restore.markCopied(destinationFile.getAbsolutePath(), totalBytes, bytesDone);
								nextTime = current;
							}
						}
					}
					zis.close();
					zis = null;
					cis.close();
					cis = null;
					is.close();
					is = null;
				}
				catch(IOException e)
				{
					if(zis!=null)
					{
						zis.close();
						zis = null;
					}
					if(cis!=null)
					{
						cis.close();
						cis = null;
					}
					if(is!=null)
					{
						is.close();
						is = null;
					}
					e.printStackTrace();
					throw e;
				}
				finally
				{
					if(zis!=null)
					{
						zis.close(); zis = null;
					}
					if(cis!=null)
					{
						cis.close(); cis = null;
					}
					if(is!=null)
					{
						is.close(); is = null;
					}
				}
			}
		}
		bytesDone = 0;
		fos.close();
		fos = null;
		return localDigest.digest();
	}

	/**
	 * Restores a backup record to the given destination file.
	 * This is a convenience method that delegates to restoreEntries
	 * using the blocks and length of the backup record.
	 *
	 * @param record           the backup file record describing the backup
	 * @param destinationFile  the local file to write the restored data to
	 * @return the SHA-256 digest of the restored plaintext bytes
	 * @throws FileNotFoundException  if the storage file does not exist
	 * @throws IOException            if the storage file cannot be read
	 * @throws BackupException2       if the encryption key has not been set
	 */
	public byte[] restoreBackup(FileRecord record, File destinationFile) throws IOException,
	NoSuchProviderException, FileNotFoundException, BackupException2, NoSuchAlgorithmException,
	NoSuchPaddingException, InvalidKeyException,
	InvalidAlgorithmParameterException,
	CloneNotSupportedException
	{
		byte[] digest = null;
		// The record length is used only as the total in progress reports; it does not limit the
		// bytes written.
		digest = restoreEntries(record.getBlocks(), destinationFile, record.getLength());
		return digest;
	}

	/**
	 * Verifies that every block of a backup record exists in storage and that
	 * its SHA-256 matches the digest kept in the storage metadata.
	 *
	 * @param record the backup file record to verify
	 * @param progress optional progress callback for digest computation
	 * @return true if all digests match, false otherwise
	 */
	public boolean verifyBackup(FileRecord record, ProgressCallback progress) {
		String sha256a;
		String sha256b;
		boolean result = true;
		try
		{
				// A null or empty block array verifies as true. The first missing block, null
				// hash, mismatch or exception returns false.
				DigestInfo[] blocks = record.getBlocks();
				if(blocks!=null)
				{
					for(int i=0;i<blocks.length;i++)
					{
						if(!storage.exists(blocks[i]))
						{
							return false;
						}
						// Hashes the stored block bytes as kept in storage, not the restored
						// plaintext, and compares them with the metadata's destination digest.
						sha256a = DigestUtil.sha256HexOfStream(storage.openStream(blocks[i]),progress);
						if(sha256a==null)
						{
							return false;
						}
						sha256b = storage.getMetadata().find(blocks[i]).getDestinationDigest();
						if(!sha256a.equals(sha256b))
						{
							return false;
						}
					}
				}
		}
		catch (Exception e)
		{
			return false;
		}
		return result;
	}

	/**
	 * Verifies that a backup record's stored file exists and that its SHA-256
	 * matches the destination file digest recorded in the backup record.
	 *
	 * @param record the backup file record to verify
	 * @param progress optional progress callback for digest computation
	 * @return true if the file digest matches, false otherwise
	 */
	public boolean verifyBackup(BackupFileRecord record, ProgressCallback progress) {
		try
		{
			// A missing file gives false. A null computed digest fails in equals and, through the
			// catch, also gives false.
			String fileName = record.getDestinationFilePath();
			if(!storage.exists(fileName))
			{
				return false;
			}
			else
			{
				String sha256a = DigestUtil.sha256HexOfStream(storage.openStream(fileName),progress);
				String sha256b = record.getDestinationFileDigest();
				if(sha256a.equals(sha256b))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/** Returns the number of bytes read so far in the running copy/restore operation. */
	public long getBytesDone() { return bytesDone; }

	/** Returns true if the given path exists in storage. */
	public boolean exists(String path) { return storage.exists(path); }

	/** Removes the given file from storage, or only its link when other links to it remain. */
	public boolean removeFile(String path) { return storage.removeFile(path); }

	/** Lists the names of the children of the given path. */
	public String[] listNames(String path) { return storage.listNames(path); }

	/**
	 * These list methods pass their arguments to the storage unchanged.
	 */
	public String[] listNamesIn(String directory, String extension) { return storage.listNamesIn(directory, extension); }

	public StorageEntry[] listEntries(String path) { return storage.listEntries(path); }

	public StorageEntry[] listEntriesIn(String directory, String extension) { return storage.listEntriesIn(directory, extension); }

	/**
	 * Release hook; currently does nothing.
	 */
	public void release() {
	}

}
