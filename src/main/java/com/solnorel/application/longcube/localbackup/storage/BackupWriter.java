package com.solnorel.application.longcube.localbackup.storage;

import com.solnorel.application.longcube.localbackup.BackupException2;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.backup.BackupTask;
import com.solnorel.crypto.CipherUtil;
import com.solnorel.crypto.DigestUtil;
import com.solnorel.util.ByteStrings;
import com.solnorel.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
    The Class BackupWriter writes encrypted and compressed data backups.
 */
public class BackupWriter {
	/** Magic bytes at the start of each backup file. */
	public final static byte[] HEADER_MAGIC = { 'E', 'Z' };

	/** Format version written after the magic bytes. */
	public final static byte FORMAT_VERSION = 1;
	
	/** The cipher ready. */
	private static boolean cipherReady = false;
	
	/** The cipher. */
	private static Cipher cipher = null;

	/** The store. */
	private StorageBackend store = null;
	
	/** The repository. */
	private BackupStorage repository = null;
	
	/** The key. */
	private byte[] key = null;
	
	/** The min time slice. */
	long minTimeSlice = 500L;
	
	/** The max time slice. */
	long maxTimeSlice = 500L;
	
	/** The total bytes. */
	long totalBytes = 0;
	
	/** The bytes in run. */
	long bytesInRun = 0;

	/** The sha256. */
	private MessageDigest sha256 = null;
	
	/** The used names. */
	private HashSet usedNames = new HashSet();
	
	/** The max files per dir. */
	private int maxFilesPerDir = 5000;
	
	/** The files in dir. */
	private int filesInDir = 0;
	
	/** The dir id. */
	private String dirId = null;
	
	/** The session stamp. */
	private String sessionStamp = null;
	
	/** The session started. */
	private boolean sessionStarted = false;

	/**
	 * Instantiates a new backup writer.
	 * @param store the store
	 * @param repository the repository
	 */
	public BackupWriter(StorageBackend store, BackupStorage repository) {
		// The digest here is only a template. Each backup clones it, so it must be set before
		// backupChunked or backupWhole run, and it is never updated directly.
		this.store = store;
		this.repository = repository;
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Inits the session.
	 */
	public void initSession(){
	    // Each session gets its own random directory. newFileName switches to another one after
	    // every maxFilesPerDir names.
	    this.dirId = FileUtil.randomName();
	    Calendar c = Calendar.getInstance();
	    c.setTimeInMillis(System.currentTimeMillis());
	    sessionStamp = null;
	    // Calendar months start at 0, hence the +1. Fields are not zero-padded, so a month of 3
	    // gives "-3-", and stamps do not sort correctly as text.
	    sessionStamp = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE) + "-" + c.get(Calendar.HOUR_OF_DAY) + "-" + c.get(Calendar.MINUTE)
	    + "-" + c.get(Calendar.SECOND) + "-" + c.get(Calendar.MILLISECOND);
	    // Each call makes one level, so parents are created before children.
	    makeDirs("data" + File.separator);
	    makeDirs("data" + File.separator + sessionStamp + File.separator);
	    makeDirs("data" + File.separator + sessionStamp + File.separator + dirId + File.separator);
	    // This is set last, so newFileName keeps calling initSession until the session directories
	    // have been requested.
	    sessionStarted = true;
	}

	/**
	 * Returns the total number of bytes read.
	 * @return the total bytes
	 */
	public long getTotalBytes() {
		return this.totalBytes;
	}

	public long getBytesInRun() {
		return this.bytesInRun;
	}

	/**
	 * Returns the source store.
	 * @return the store
	 */
	public StorageBackend getStore() {
		return this.store;
	}

	/**
	 * contains an item?
	 * @param name the name
	 * @return true, if it exists
	 */
	public boolean contains(String name) {
		return this.repository.exists(name);
	}

	/**
	 * Removes the named file from the repository, or only its link when other links to it remain.
	 * @param name the name
	 * @return true, if it was deleted
	 */
	public boolean removeFile(String name) {
		return this.repository.removeFile(name);
	}

	/**
	 * Removes the given entry from the repository.
	 * @param name the name
	 * @return true, if successful
	 */
	public boolean remove(DigestInfo name) {
		return this.repository.removeEntry(name);
	}
	
	/**
	 * Removes the given names from the repository.
	 * @param names the names
	 * @return true, if successful
	 */
	public boolean removeAll(String[] names) {
		return this.repository.removeFiles(names);
	}
	public boolean removeItems(DigestInfo[] names) {
		return this.repository.removeEntries(names);
	}

	/**
	 * Lists the store names.
	 * @return the names
	 */
	public String[] listNames(String path) {
		return this.repository.listNames(path);
	}
	
	/**
	 * List names starting with.
	 * @param startsWith the starts with
	 * @return the string[]
	 */
	public String[] findNames(String path, String startsWith) {
		return this.repository.listNamesIn(path, startsWith);
	}

	/**
	 * List items.
	 * @return the store item[]
	 */
	public StorageEntry[] listItems(String path) {
		return this.repository.listEntries(path);
	}
	
	/**
	 * Lists items below the <code>path</code> that start with <code>startsWith</code>
	 * @param path
	 * @param startsWith
	 * @return the items
	 */
	public StorageEntry[] listItemsIn(String path, String startsWith) {
		return this.repository.listEntriesIn(path, startsWith);
	}

	/**
	 * Make directories.
	 * @param name the name
	 * @return true, if successful
	 */
	public boolean makeDirs(String name) {
		return this.repository.makeDir(name);
	}

	/**
	 * Closes the writer; there is nothing to release.
	 */
	public void close() {
	}

	/**
	 * Resets the byte counters, e.g. after a file that failed.
	 */
	public void reset() {
		this.totalBytes = 0;
		this.bytesInRun = 0;
	}

	/**
	 * Copies every file below the source folder into the repository, under the same relative names.
	 * @param source the folder of the storage to copy from
	 */
	public void copyFrom(String source) {
		try {
			// Names are relative to source and start from the empty path. The first IOException is
			// printed and ends the copy; files copied before it stay in the repository.
			copyFolder(new File(source), "");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void copyFolder(File folder, String path) throws IOException {
		File[] files = folder.listFiles();
		// listFiles gives null for a non-directory or on a read error, so that folder is skipped
		// as if empty.
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			String name = path + files[i].getName();
			if (files[i].isDirectory()) {
				// Directory names end with the separator, and each directory is made before
				// anything inside it is written.
				makeDirs(name + File.separator);
				copyFolder(files[i], name + File.separator);
			} else {
				writeFileTo(files[i], name);
			}
		}
	}
	
	/**
	 * New file name. Returns a new, unique file name in the repository.
	 * @return the string
	 */
	private String newFileName() {
	    if (!sessionStarted) {
	        initSession();
	    }
		// After 5000 names the writer moves to a new random directory. usedNames only prevents
		// repeats inside one directory, so it is cleared on the switch.
		if (filesInDir >= maxFilesPerDir) {
			filesInDir = 0;
			usedNames.clear();
			this.dirId = FileUtil.randomName();
			makeDirs("data" + File.separator + sessionStamp + File.separator + dirId + File.separator);
		}
		String fn = FileUtil.randomName() + ".abd";
		// Retries until the random name is not yet used in the current directory.
		synchronized(usedNames) {
			while (usedNames.contains(fn)) {
				fn = FileUtil.randomName() + ".abd";
			}
			usedNames.add(fn);
		}
		// The result has the form data/<sessionStamp>/<dirId>/<random>.abd, normalized.
		String text = FileUtil.normalizePath("data" + File.separator + sessionStamp + File.separator + dirId + File.separator + fn);
		filesInDir++;
		return text;
	}

	/**
	 * Backs up the given file in chunks. Chunks that are already stored
	 * are reused unless <code>force</code> is set.
	 * @param f the file
	 * @param force write every chunk even if it is already stored
	 * @param useConsoleReporting the use console reporting
	 * @return the backup result[]
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws NoSuchProviderException the no such provider exception
	 * @throws BackupException2 if no security key is available
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchPaddingException the no such padding exception
	 * @throws CloneNotSupportedException the clone not supported exception
	 * @throws InvalidKeyException the invalid key exception
	 * @throws InvalidAlgorithmParameterException the invalid algorithm parameter exception
	 */
	public BackupResult[] backupFile(File f, boolean force, boolean useConsoleReporting) throws IOException,
			NoSuchProviderException, BackupException2, NoSuchAlgorithmException, NoSuchPaddingException,
			CloneNotSupportedException, InvalidKeyException, InvalidAlgorithmParameterException {
		return backupNamed(null, f, force, useConsoleReporting);
	}
	
	/**
	 Backs up the given <code>file</code> to the <code>destination</code>,
	 or in chunks if <code>destination</code> is null.
	 @param destination  the name of the backup location
	 @param f
	 @param force
	 @param useConsoleReporting
	 @return the backup result[]
	 @throws IOException Signals that an IO exception has occurred.
	 @throws NoSuchProviderException the no such provider exception
	 @throws BackupException2 if no security key is available
	 @throws NoSuchAlgorithmException the no such algorithm exception
	 @throws NoSuchPaddingException the no such padding exception
	 @throws CloneNotSupportedException the clone not supported exception
	 @throws InvalidKeyException the invalid key exception
	 @throws InvalidAlgorithmParameterException the invalid algorithm parameter exception
	 */
	public BackupResult[] backupNamed(String destination, File f, boolean force, boolean useConsoleReporting) throws IOException,
			NoSuchProviderException, BackupException2, NoSuchAlgorithmException, NoSuchPaddingException,
			CloneNotSupportedException, InvalidKeyException, InvalidAlgorithmParameterException {

		// Make sure the file reference isn't null
		if (f == null) {
			// A null file gives null, not an empty array.
			return null;
		}

		// Fetch the security key if there is none yet
		if (this.key == null) {
			// The key is fetched once and kept for later files. Without a key, no backup starts.
			this.key = LocalBackupMain.getSecurityKey();
		}
		if (this.key == null) {
			throw new BackupException2();
		}

		// Backup to the "repository"
		BackupResult[] results;
		// A null destination selects chunked storage, which reuses known chunks. Otherwise the
		// whole file goes to that one name.
		if (destination == null) {
			results = backupChunked(f, this.key, force);
		} else {
			results = backupWhole(destination, f, this.key, force);
		}
		return results;
	}

	/**
	 * Backs up the given <code>file</code> in chunks of up to 4 MB. Each chunk is
	 * zipped and encrypted on its own; chunks with a known digest and length
	 * that already exist at the destination are reused unless <code>force</code> is set.
	 * @param file  the file to be backed up
	 * @param key the key to wrap the chunk key with
	 * @param force write every chunk even if it is already stored
	 * @return the backup result - one entry per chunk, or null if cancelled
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws NoSuchProviderException the no such provider exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchPaddingException the no such padding exception
	 * @throws InvalidKeyException the invalid key exception
	 * @throws InvalidAlgorithmParameterException the invalid algorithm parameter exception
	 * @throws CloneNotSupportedException the clone not supported exception
	 */
	private BackupResult[] backupChunked(File file, byte[] key, boolean force)
		throws IOException, NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException,
		InvalidKeyException, InvalidAlgorithmParameterException, CloneNotSupportedException {

		// Open the file for reading
		RandomAccessFile sourceFile = new RandomAccessFile(file, "r");
		// One random chunk key and salt are made per file and wrapped once with the user key. Each
		// chunk gets its own IV, its own zip stream and its own stored file, while the whole-file
		// digest runs across all chunks.
		long lastReport = System.currentTimeMillis();
		boolean firstLoop = true;
		
		// Keep record of backup entries
		ArrayList backupRecords = new ArrayList();
		long bytesRead = 0;

		boolean isEof = false;
		
		// Create digest of the whole file
		MessageDigest digest = null;
		try {
			// Cloning leaves the shared template untouched. This digest spans the whole file; each
			// chunk is hashed separately inside readChunk.
			digest = (MessageDigest) this.sha256.clone();
		} catch (CloneNotSupportedException ex) {
			throw ex;
		}
		digest.reset();

		MessageDigest chunkingDigest = null;
		try {
			chunkingDigest = (MessageDigest) this.sha256.clone();
		} catch (CloneNotSupportedException ex) {
			throw ex;
		}
		chunkingDigest.reset();
		
		// The backup task
		BackupTask sc = LocalBackupMain.getBackupTask();

		// Set up the encrypted ZIP output stream
		byte[] ivbytes = new byte[16]; // 16 byte AES IV
		byte [] salt = new byte[16];
		byte[] key2 = new byte[32];
		byte[] wrapped = null;
		String wrappedAsHex = null;
		// All chunks of this file share key2, salt and wrapped; only the IV changes from chunk to
		// chunk.
		CipherUtil.fillRandom(ivbytes);
		CipherUtil.fillRandom(salt);
		CipherUtil.fillRandom(key2);
		wrapped = CipherUtil.wrapKey(key, salt, key2);
		wrappedAsHex = ByteStrings.toHexString(wrapped);
		
		ZipOutputStream zip = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		CipherOutputStream cout = null;
		SecretKeySpec sks = new SecretKeySpec(key2, "AES");
		IvParameterSpec ips = new IvParameterSpec(ivbytes);
		try {
			// The cipher and the provider registration are static and set up once for all writers.
			// The cipher is re-initialised before each use because the key differs per file.
			if (!cipherReady || cipher == null) {
				Security.addProvider(new BouncyCastleProvider());
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
				cipherReady = true;
			}
			cipher.init(Cipher.ENCRYPT_MODE, sks, ips);
		} catch (NoSuchProviderException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (NoSuchPaddingException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (InvalidKeyException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (InvalidAlgorithmParameterException ex) {
			ex.printStackTrace();
			throw ex;
		}
		// The counters restart for each file.
		this.totalBytes = 0;
		this.bytesInRun = 0;

		try {
			// 4194304 = 4 × 1024 × 1024 bytes. The buffer is reused, so only the first getCount()
			// bytes belong to the current chunk.
			byte[] contentBuffer = new byte[4194304];
			long afterLastReport = 0;
			while (true) {
				if (isEof == true) {
					break;
				}
				chunkingDigest.reset();
				try {
					// Read the next chunk of up to 4 MB into the buffer
					ChunkResult chunkResult = readChunk(sc, digest, sourceFile, 4194304L, contentBuffer);
					// Eof is set only when a read returned -1. A file of exactly 8 MiB yields two
					// full chunks followed by a third chunk of 0 bytes; an empty file yields one
					// 0-byte chunk.
					if (chunkResult.isEof() == true) {
						isEof = true;
					}
					
					// See if a chunk with this digest and length is known already
					DestinationFilePool.DestinationRecord rec = repository.getMetadata().find(chunkResult.getDigest(), chunkResult.getCount());
					// Reuse needs a record with the same plain digest and length whose stored file
					// is marked present; force always rewrites. Reused bytes are counted from the
					// record's length.
					if (rec != null && rec.getDestinationExists() && !force) {
						// The chunk is stored already, reuse it
						String name = rec.getDigest();
						long size = rec.getLength();
						bytesInRun += rec.getLength();
						bytesRead += rec.getLength();
						backupRecords.add(new BackupRecord(name, size, null, rec));
					} else {
						bout.reset();
						// Every chunk gets a new IV, since all chunks of the file share key2.
						CipherUtil.fillRandom(ivbytes);
						cipher.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(ivbytes));

						// Write the file header info
						bout.write(HEADER_MAGIC); // 2 bytes
						bout.write(1); // format version
						bout.write(ivbytes);
						bout.write(salt);
						bout.write(wrapped); // chunk key wrapped with the user key and salt
						
						// Setup compression at the same time
						cout = new CipherOutputStream(bout, cipher);
						zip = new ZipOutputStream(cout);
						ZipEntry ze = new ZipEntry("backup");
						ze.setTime(file.lastModified());
						ze.setSize(file.length());
						zip.putNextEntry(ze);

						// Write the contents to the archive
						zip.write(contentBuffer, 0, chunkResult.getCount());
						afterLastReport += (long) chunkResult.getCount();
						bytesInRun += (long) chunkResult.getCount();
						bytesRead += (long) chunkResult.getCount();
						
						// Finished copying data
						zip.closeEntry();

						// Close streams
						zip.close();
						zip = null;
						
						cout.close();
						cout = null;
						
						bout.flush();

						byte[] fileForEncryption = bout.toByteArray();
						String chunkDigest = chunkResult.getDigest();
						long chunkLength = chunkResult.getCount();
						// shaHex is the digest of the encrypted bytes as stored; chunkDigest is
						// the digest of the plain chunk.
						String shaHex = DigestUtil.sha256Hex(fileForEncryption);
						// A record at this point means the chunk is known but its file is missing
						// or force is set. It is rewritten in place with new key data.
						if (rec != null) {
							// Rewrite the chunk at its known location
							String destinationPath = rec.getDestinationPath();
							writeBytesTo(fileForEncryption, destinationPath);
							repository.getMetadata().updateKey(chunkDigest, chunkLength, shaHex, wrappedAsHex);
							repository.getMetadata().markExists(destinationPath);
						} else {
							// Store the chunk under a new name and record it
							String destinationPath = newFileName();
							writeBytesTo(fileForEncryption, destinationPath);
							repository.getMetadata().putRecord(chunkDigest, chunkLength, wrappedAsHex, destinationPath,
									true, fileForEncryption.length, shaHex, 0,
									LocalBackupMain.getLogicalTime(), LocalBackupMain.getLogicalTime(), true);
						}
						// The record is looked up again so the result holds it as it is stored
						// now.
						DestinationFilePool.DestinationRecord stored = repository.getMetadata().find(chunkDigest, chunkLength);
						backupRecords.add(new BackupRecord(chunkDigest, chunkLength, null, stored));
						// Closing a ByteArrayOutputStream has no effect, so bout can be reset and
						// reused for the next chunk.
						bout.close();
					}

					// Report progress and throttle the backup IO
					if (sc != null && !sc.isCancelled2()) {
						long currentTimeMillis = System.currentTimeMillis();
						if (firstLoop) {
							if (currentTimeMillis - lastReport > this.minTimeSlice) {
								sc.onFileWritten(file, bytesInRun);
								lastReport = currentTimeMillis;
								firstLoop = false;
							}
						} else {
							if (currentTimeMillis - lastReport > this.maxTimeSlice) {
								sc.onFileWritten(file, bytesInRun);
								lastReport = currentTimeMillis;
							}
						}
						
						if (afterLastReport > 655360L) {
							sc.throttle();
							afterLastReport = 0;
						}
					}
				} catch (IOException ex) {
					// try to close possible open writers
					try {
						if (zip != null) {
							zip.closeEntry();
							zip.close();
							zip = null;
						}
					} catch (IOException ex1) {
					}
					try {
						if (cout != null) {
							cout.close();
							cout = null;
						}
					} catch (IOException ex1) {
					}

					throw ex;
				} finally {
					try {
						if (zip != null) {
							zip.closeEntry();
							FileUtil.closeQuietly(zip);
							zip = null;
						}
					} catch (IOException ex1) {
					} catch (Exception ex1) {
					}
					if (cout != null) {
						FileUtil.closeQuietly(cout);
						cout = null;
					}
				}
				// Cancellation is checked between chunks. Chunks already stored keep their
				// records.
				if (sc != null && sc.isCancelled2()) {
					break;
				}
			}
		} finally {
			// The source file is closed on every exit from the loop.
			if (sourceFile != null) {
				sourceFile.close();
				sourceFile = null;
			}
			if (bout != null) {
				FileUtil.closeQuietly(bout);
				bout = null;
			}
			try {
				if (bout != null) {
					bout.close();
					bout = null;
				}
			} catch (IOException ex) {
			}
		}
	
		// This digest is complete only when all chunks were read; it is unused after a cancel.
		String wholeFileDigest = ByteStrings.toHexString(digest.digest());
		
		// Build the backup result and save the meta data links if there was not an interrupt
		BackupResult[] backupResults = null;
		// Links are added only for a run that was not cancelled, one per chunk, including reused
		// chunks.
		if (sc == null || !sc.isCancelled2()) {
			backupResults = new BackupResult[backupRecords.size()];
			for (int i = 0; i < backupRecords.size(); i++) {
				DestinationFilePool.DestinationRecord record = ((BackupRecord) backupRecords.get(i)).getEntry();
				// Every result carries the same whole-file digest and the same total byte count;
				// only the part size differs per chunk.
				backupResults[i] = new BackupResult(record.getDestinationPath(), wholeFileDigest, record.getDigest(), record.getDestinationDigest(), bytesRead, record.getLength());
			}
			for (int i = 0; i < backupResults.length; i++) {
				this.repository.getMetadata().addLink(backupResults[i].getPartName(), backupResults[i].getPartSize());
			}
		}
		this.totalBytes = 0;
		this.bytesInRun = 0;

		// Clean up temporary files
		for (int i = 0; i < backupRecords.size(); i++) {
			BackupRecord br = (BackupRecord) backupRecords.get(i);
			File tempFile = br.getFile();
			if (tempFile != null) {
				if (!tempFile.delete()) {
					tempFile.deleteOnExit();
				}
			}
		}
		
		// A cancelled run returns null, never a partial array.
		if (sc != null && sc.isCancelled2()) {
			return null;
		}
		return backupResults;
	}
	
	/**
	 * Holds the outcome of one readChunk call: the hex digest of the chunk's plain bytes, the
	 * number of bytes read, and whether the end of the file was hit.
	 */
	private class ChunkResult {
		private String digest = null; // hex
		private int count = 0;
		boolean eof = false;
		ChunkResult(String digest, int count, boolean eof) {
			this.digest = digest;
			this.count = count;
			this.eof = eof;
		}

        /**
         * @return the digest
         */
        public String getDigest() {
            return digest;
        }

        /**
         * @return the count
         */
        public int getCount() {
            return count;
        }

        /**
         * @return the eof
         */
        public boolean isEof() {
            return eof;
        }
	}
	
	/**
	 * Fills target from the current file position with up to toBeRead bytes, in 128 KiB reads, so
	 * target must hold toBeRead bytes. The file digest and the chunk digest see the same bytes.
	 * Returns eof false if the chunk filled exactly, even at the end of the file.
	 */
	private ChunkResult readChunk(BackupTask bt, MessageDigest fileDigest, RandomAccessFile file, long toBeRead, byte[] target) throws CloneNotSupportedException, IOException {                    
		String digest = null;
		long deficit = toBeRead;
 		int got = 0;
		int bufferSize = 131072; 
		byte[] readBuffer = new byte[bufferSize];
		int offset = 0;
		int afterLastReport = 0;
		boolean isEof = false;
		
		MessageDigest chunkingDigest = null;
		try {
			chunkingDigest = (MessageDigest) this.sha256.clone();
		} catch (CloneNotSupportedException ex) {
			throw ex;
		}
		chunkingDigest.reset();

        try {
            // Read from source
            while (deficit > 0) {
                if (deficit < bufferSize) {
                    // The cast cannot overflow because deficit is below 131072 here.
                    got = file.read(readBuffer, 0, (int) deficit);
                } else {
                    got = file.read(readBuffer, 0, bufferSize);
                }
                
                // A short read does not end the chunk. Only -1 or a fully met deficit does.
                if (got == -1) {
                    isEof = true;
                    break;
                }
                
                deficit -= got;

                // Update file hash digest
                fileDigest.update(readBuffer, 0, got);

                // Update chunk content digest
                chunkingDigest.update(readBuffer, 0, got);
                
                // Store in the target array
                System.arraycopy(readBuffer, 0, target, offset, got);
                offset += got;

                afterLastReport += got;
                
                // Throttles after every 640 KiB read, independent of the caller's own counter.
                if (bt != null && afterLastReport > 655360) {
                    bt.throttle();
                    afterLastReport = 0;
                }
            }
            digest = ByteStrings.toHexString(chunkingDigest.digest());
        } catch (IOException ex) {
            throw ex;
        }
        return new ChunkResult(digest, offset, isEof);
	}

    /**
     * Back up whole file using compression and encryption to <code>destination</code>.
     * @param destination
     * @param fileToRead
     * @param key
     * @param force
     * @return the backup result, or null if cancelled
     * @throws IOException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws CloneNotSupportedException
     */
	private BackupResult[] backupWhole(String destination, File fileToRead, byte[] key, boolean force)
		throws IOException, NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException,
		InvalidKeyException, InvalidAlgorithmParameterException, CloneNotSupportedException {

		// Open the file for reading
		RandomAccessFile sourceFile = new RandomAccessFile(fileToRead, "r");
		// The file is encrypted and zipped into a temp file, then the plain bytes and the
		// encrypted file are hashed, and the temp file is copied to destination. One result
		// describes the whole file.
		long lastReport = System.currentTimeMillis();
		boolean firstReport = true;
		long total = 0;
		
		MessageDigest digest = null;
		try {
			digest = (MessageDigest) this.sha256.clone();
		} catch (CloneNotSupportedException ex) {
			throw ex;
		}
		digest.reset();

		// The backup task
		BackupTask sc = LocalBackupMain.getBackupTask();

		// Set up the encrypted ZIP output stream
		byte[] ivbytes = new byte[16]; // 16 byte AES IV
		byte [] salt = new byte[16];
		byte[] key2 = new byte[32];
		byte[] wrapped = null;
		CipherUtil.fillRandom(ivbytes);
		CipherUtil.fillRandom(salt);
		CipherUtil.fillRandom(key2);
		
		ZipOutputStream zip = null;
		OutputStream fos = null;
		CipherOutputStream bout = null;
		SecretKeySpec sks = new SecretKeySpec(key2, "AES");
		IvParameterSpec ips = new IvParameterSpec(ivbytes);
		try {
			if (!cipherReady || cipher == null) {
				Security.addProvider(new BouncyCastleProvider());
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
				cipherReady = true;
			}
			cipher.init(Cipher.ENCRYPT_MODE, sks, ips);
		} catch (NoSuchProviderException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (NoSuchPaddingException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (InvalidKeyException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (InvalidAlgorithmParameterException ex) {
			ex.printStackTrace();
			throw ex;
		}

		this.totalBytes = 0;
		this.bytesInRun = 0;
		
		int bufferSize = 131072; 
		byte[] readBuffer = new byte[bufferSize];
		long afterLastReport = 0;
		int readCount = 0;
		
		BackupResult[] results = null;
		try {
			File tempFile = File.createTempFile("LongCube Backup", ".temp");
			fos = new FileOutputStream(tempFile);
			if (fos == null) {
				System.err.println("Failed to open file output stream for file: " + destination);
				throw new IOException("Failed to open file output stream for file: " + destination);
			}
			// Write the file header info
			fos.write(HEADER_MAGIC); // 2 bytes
			fos.write(1); // format version
			fos.write(ivbytes);
			fos.write(salt);
			// Wrap the secret key with the user key+salt
			wrapped = CipherUtil.wrapKey(key, salt, key2);
			fos.write(wrapped);

			// Setup compression at the same time
			bout = new CipherOutputStream(fos, cipher);
			zip = new ZipOutputStream(bout);
			ZipEntry ze = new ZipEntry("backup");
			ze.setTime(fileToRead.lastModified());
			ze.setSize(fileToRead.length());
			zip.putNextEntry(ze);

			// Read and write until the end
			while (true) {
				// readCount starts at 0, so the first pass always reads.
				if (readCount == -1) {
					break;
				}
				readCount = sourceFile.read(readBuffer, 0, bufferSize);
				if (readCount == -1) {
					break;
				}
				
				digest.update(readBuffer, 0, readCount);
				zip.write(readBuffer, 0, readCount);
				afterLastReport += (long) readCount;
				this.totalBytes += (long) readCount;
				total += (long) readCount;
			}

			// Finished copying data
			zip.closeEntry();

			// Close streams
			zip.close();
	        zip = null;
	        
			// The zip close above already closed bout and fos beneath it, writing the final cipher
			// block, so the temp file is complete before it is hashed and copied.
			bout.close();
			bout = null;
			
			fos.close();
			fos = null;

			// The digest is now complete
			String shaHex = ByteStrings.toHexString(digest.digest());
			
			results = new BackupResult[1];
			String contentDigest = DigestUtil.sha256HexOfFile(tempFile, sc);
			// The temp file is copied into the repository before it is deleted.
			writeFileTo(tempFile, destination);
			results[0] = new BackupResult(destination, shaHex, shaHex, contentDigest, total, total);
			this.totalBytes = 0;
			this.bytesInRun = 0;

			// Clean up temporary file
			if (!tempFile.delete()) {
				tempFile.deleteOnExit();
			}
			
			// Report progress and throttle
			if (sc != null) {
                long currentTimeMillis = System.currentTimeMillis();
                if (firstReport) {
                    if ((currentTimeMillis - lastReport) > this.minTimeSlice) {
                        sc.onFileRead(fileToRead, this.totalBytes);
                        lastReport = currentTimeMillis;
                        firstReport = false;
                    }
                } else {
                    if ((currentTimeMillis - lastReport) > this.maxTimeSlice) {
                        sc.onFileRead(fileToRead, this.totalBytes);
                        lastReport = currentTimeMillis;
                    }
                }
                
                if (afterLastReport > 655360L) {
                    sc.throttle();
                    afterLastReport = 0;
                }
            }
		} catch (IOException ex) {
		    // try to close the writer to avoid a corrupt write
		    try {
		        if (zip != null) {
		            zip.closeEntry();
		            zip.close();
		            zip = null;
		        }
			} catch (IOException ex1) {
			}
		    try {
		        if (fos != null) {
		            fos.close();
		            fos = null;
		        }
		    } catch (IOException ex1) {
		    }
		    try {
		        if (bout != null) {
		            bout.close();
		            bout = null;
		        }
		    } catch (IOException ex1) {
		    }
		    try {
		        if (sourceFile != null) {
		            sourceFile.close();
		            sourceFile = null;
		        }
		    } catch (IOException ex1) {
		    }
		    
		    throw ex;
		} finally {
			try {
				if (zip != null) {
					zip.closeEntry();
					FileUtil.closeQuietly(zip);
					zip = null;
				}
			} catch (IOException ex1) {
			} catch (Exception ex1) {
			}
			if (bout != null) {
				FileUtil.closeQuietly(bout);
				bout = null;
			}
			if (fos != null) {
				FileUtil.closeQuietly(fos);
				fos = null;
			}
			
			if (sourceFile != null) {
				sourceFile.close();
				sourceFile = null;
			}
		}
		// The destination has already been written when a cancel returns null.
		if (sc != null && sc.isCancelled2()) {
			return null;
		}
		return results;
	}
	
	/**
	 * Copies in 1 KiB blocks until read returns -1. It always returns true; failures arrive as
	 * exceptions.
	 */
	private boolean writeFileTo(File path, String destinationFileName) throws FileNotFoundException, IOException {
		// Write the file located at "path" to the repository under destinationFileName

		// Open input stream to the file
		InputStream fis = new FileInputStream(path);
		
		// Open output stream to given name
		StorageOutputStream fos = this.repository.openOutputStream(destinationFileName);
		
		byte[] readBuffer = new byte[1024];
		int readCount = 0;
		while ((readCount = fis.read(readBuffer)) > 0) {
			fos.write(readBuffer, 0, readCount);
		}

		// Close streams
		fis.close();
		fos.close();
		
		return true;
	}
	
	/**
	 * Writes the whole array in one call. The return value is always true.
	 */
	private boolean writeBytesTo(byte[] bytes, String destinationFileName) throws FileNotFoundException, IOException {
		// Open output stream to given name
		StorageOutputStream fos = this.repository.openOutputStream(destinationFileName);
		fos.write(bytes, 0, bytes.length);
		// Close stream
		fos.close();
		
		return true;
	}
	
	/**
	 * The Class BackupRecord.
	 */
	private class BackupRecord {

		/** The name. */
		private String name = null;

		/** The size. */
		private long size = 0;

		/** The file. */
		private File file = null;

		/** The entry. */
		DestinationFilePool.DestinationRecord entry = null;

		/**
		 * Constructor BackupRecord.
		 * @param name the name
		 * @param size the size
		 * @param file the file
		 * @param entry the entry
		 */
		BackupRecord(String name, long size, File file, DestinationFilePool.DestinationRecord entry) {
			// name is the chunk digest; entry supplies the stored path and digests used to build
			// the result.
			this.name = name;
			this.size = size;
			this.file = file;
			this.entry = entry;
		}

		/**
		 * Gets the name.
		 * @return the name
		 */
		public String getName() {
			return this.name;
		}

		/**
		 * Gets the size.
		 * @return the size
		 */
		public long getSize() {
			return this.size;
		}

		/**
		 * Gets the file.
		 * @return the file
		 */
		public File getFile() {
			return this.file;
		}

		/**
		 * Gets the entry.
		 * @return the entry
		 */
		public DestinationFilePool.DestinationRecord getEntry() {
			return this.entry;
		}
	}
}
