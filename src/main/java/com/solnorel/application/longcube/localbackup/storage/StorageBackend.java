package com.solnorel.application.longcube.localbackup.storage;

import com.solnorel.application.longcube.localbackup.BackupCallback;
import com.solnorel.application.longcube.localbackup.LocalBackupDatabase;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.backup.BackupTask;
import com.solnorel.application.longcube.localbackup.restore.RestoreWalker;

import java.io.IOException;

/**
    A StorageBackend is a system to which data belongs.
 */
public abstract class StorageBackend {

	/** The session. */
	protected BackupCallback session = null;
	
	/** The index. */
	protected BackupStorage index = null;
	
	/** The writer. */
	protected BackupWriter writer = null;
	
	/** The cache. */
	protected BackupStore cache = null;
	
	/** The name. */
	protected String name = null;
	
	/** The position. */
	protected long position = -1;
	
	/** The progress interval in milliseconds. */
	long progressInterval = 1000L;
	
	/**
	 * Constructor StorageBackend.
	 * @param name the name
	 */
	public StorageBackend(String name) {
		this.name = name;
		// The callback session is created with a reference to this backend before any subclass
		// constructor has run.
		this.session = new BackupCallback(this);
	}
	
	/**
	 * Returns the callback session of this backend.
	 * @return the session
	 */
	public BackupCallback getSession() {
		return this.session;
	}
	
	/**
	 * Returns the name of this storage backend.
	 * This is the name provided to the constructor.
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Returns the index storage.
	 * @return the index
	 */
	public BackupStorage getIndex() {
		return this.index;
	}
	
	/**
	 * Returns the backup writer.
	 * @return the writer
	 */
	public BackupWriter getWriter() {
		return this.writer;
	}
	
	/**
	 * Returns the backup cache being used.
	 * @return the cache
	 */
	public BackupStore getCache() {
		return this.cache;
	}
	
	/**
	 * Releases the cache and closes the writer.
	 */
	public void flush() {
		// The cache is released before the writer is closed; either may be null.
		if (this.cache != null) {
			this.cache.release();
		}
		if (this.writer != null) {
			this.writer.close();
		}
	}
	
	/**
	 * Walks all entries and removes each one whose file status is 0 from
	 * the session, reporting progress to the task.
	 * @param task the backup task
	 */
    public void purgeFiles(BackupTask task) {
        // Every walked path with file status 0 is purged. Files and directories both count toward
        // purgedCount, but only files count toward fileCount and get the per-item report. The
        // status reports call task without a check, so pass a non-null task.
        long lastReport = 0;
        int fileCount = 0;
        int purgedCount = 0;

    	RestoreWalker rw = new RestoreWalker(true, true, true);

        int purgeInterval = 5;
        int walkCount = 0;
        int walkInterval = 10;

        long reportInterval = this.progressInterval;
        
        long now = 0;
        
        String location = null;
        while (rw.hasPending() == true) {
            walkCount++;
            if (task != null && task.isCancelled2()) {
                break;
            }
            
            // Throttles once every 10 walked entries and once every 5 purges.
            if (walkCount % walkInterval == 0 && task != null) {
                // Throttle the walker
                task.throttle();
            }
            
            // take next
            LocalBackupDatabase.FileRecord fr = rw.takeNext();
            location = fr.getPath();

            if (fr.isFile() == true) {
            	fileCount++;
            	if (LocalBackupMain.getFileStatusByPath(location) == 0) {
                	this.session.purgeFiles(location);
                	purgedCount++;
                    task.reportItemWithCountsAndDone(location, fileCount, purgedCount);
                	
                    if (purgedCount % purgeInterval == 0 && task != null) {
                        task.throttle();
                    }
            	}
            } else {
            	if (LocalBackupMain.getFileStatusByPath(location) == 0) {
                	this.session.purgeFiles(location);
                	purgedCount++;
                    
                    if (purgedCount % purgeInterval == 0 && task != null) {
                        task.throttle();
                    }
            	}
            }
            
            // Update status
            now = System.currentTimeMillis();
            // lastReport starts at 0, so the first entry is always reported.
            if (now - lastReport > reportInterval) {
                task.reportItemWithCounts(location, fileCount, purgedCount);
                lastReport = now;
            }
        }
        // This is the final report. location is the last walked path, or null when nothing was
        // walked.
        task.reportItemWithCounts(location, fileCount, purgedCount);
    }
    
    /**
     * Returns the current position of this backend.
     * @return the position
     */
    public long getPosition() {
        return this.position;
    }
    
    /**
     * Sets the current position of this backend.
     * @param position the position
     */
    public void setPosition(long position) {
        this.position = position;
    }
	
	public abstract boolean isReady();
	
	public abstract boolean prepare(boolean useProgress);
	
	public abstract boolean isComplete();
	
	public abstract boolean finish(boolean b);
	
	public abstract void writeBlock(long buffer, int offset, long value) throws IOException;
	
    public abstract void writeBlockAt(long buffer, int offset, long value) throws IOException ;
    
    public abstract void writeVerification(String[] lines) throws IOException;
	
	public abstract boolean hasPending();
	
	public abstract void setReadOnly(boolean b);

}
