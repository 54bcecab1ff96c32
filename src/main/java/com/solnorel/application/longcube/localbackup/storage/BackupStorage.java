package com.solnorel.application.longcube.localbackup.storage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract base class for backup storage.
 * <p>
 * A BackupStorage opens stored files for reading, answers existence queries,
 * lists and removes stored entries, and writes the computer name and password
 * verification files. It also holds a {@link DestinationFilePool} with the
 * metadata of its entries.
 * <p>
 * Consumers access these operations through a {@link BackupStore}, which
 * owns the file copy/restore/verify logic.
 * 
 * @see BackupStore
 */
public abstract class BackupStorage {
	/** The metadata pool of this storage. */
	protected DestinationFilePool metadata = null;

	/** Name given at construction time. */
	protected String name = null;

	/**
	 * Constructs a BackupStorage with the given name.
	 *
	 * @param name a name for this storage
	 */
	public BackupStorage(String name) {
		this.name = name;
		// Each storage starts with its own empty metadata pool, and getMetadata always returns
		// this same instance.
		this.metadata = new DestinationFilePool();
	}

	/** Returns the name set at construction time. */
	public String getName() {
		return name;
	}

	// ── File operations ──────────────────────────────────────────

	/**
	 * Writes the computer name files of this storage.
	 *
	 * @param lines the lines to write
	 * @throws IOException if writing fails
	 */
	public abstract void writeComputerName(String[] lines) throws IOException;

	/**
	 * Writes the password verification file of this storage.
	 *
	 * @param lines the lines to write
	 * @throws IOException if writing fails
	 */
	public abstract void writeVerification(String[] lines) throws IOException;

	/**
	 * Opens an input stream for the given source path.
	 */
	public abstract InputStream openStream(String sourcePath) throws FileNotFoundException;

	/**
	 * Opens a stored block by its digest entry rather than by path; restoreEntries and
	 * verifyBackup read blocks through this overload.
	 */
	public abstract InputStream openStream(DigestInfo entry) throws FileNotFoundException;

	/**
	 * Returns true if the storage is currently available.
	 */
	public abstract boolean isAvailable();

	/**
	 * Returns an output stream for the given path.
	 */
	public abstract StorageOutputStream openOutputStream(String path) throws IOException;


	/**
	 * Returns the metadata pool.
	 */
	public DestinationFilePool getMetadata() {
		return metadata;
	}

	// ── Removal and queries ──────────────────────────────────────

	public abstract boolean removeFile(String destinationPath);

	/**
	 * Bulk forms of removeFile and removeEntry; the meaning of the boolean result is left to each
	 * implementation.
	 */
	public abstract boolean removeFiles(String[] destinationFiles);

	public abstract boolean removeEntry(DigestInfo source);

	public abstract boolean removeEntries(DigestInfo[] digests);

	/**
	 * Returns true if the given name exists in storage.
	 */
	public abstract boolean exists(String source);

	public abstract boolean makeDir(String name);

	/**
	 * Digest-based existence check; verifyBackup calls it before opening each block.
	 */
	public abstract boolean exists(DigestInfo digest);

	/**
	 * Returns true if the storage backend is currently reachable.
	 */
	public abstract boolean isReachable();

	/**
	 * Returns the names of the children of the given path.
	 */
	public abstract String[] listNames(String parentPathName);
	/**
	 * The In variants take a directory and an extension filter; how the extension is matched is up
	 * to each implementation.
	 */
	public abstract String[] listNamesIn(String directory, String extension);
	public abstract StorageEntry[] listEntries(String parentPathName);
	public abstract StorageEntry[] listEntriesIn(String directory, String extension);
}
