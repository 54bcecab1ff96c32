/*
 * Walks the backup catalog of the current storage session to feed a restore. The constructor fills
 * a pending list with the records from catalog.getFiles, takeNext hands them out one at a time and
 * swaps a directory for its listed children, and measure separately counts files and bytes. An
 * optional BackupStatusManager filter drops paths whose status is 0 wherever it is consulted, and
 * measure further counts child files only at status 2. When a RestoreTask listener is given,
 * measure polls it for cancellation, lets it pause through pauseForMouse and reports running
 * totals through updateProgress.
 */
package com.solnorel.application.longcube.localbackup.restore;

import com.solnorel.application.longcube.localbackup.BackupCallback;
import com.solnorel.application.longcube.localbackup.BackupStatusManager;
import com.solnorel.application.longcube.localbackup.LocalBackupDatabase.FileRecord;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.util.SystemInfo;

import java.util.ArrayList;

public class RestoreWalker {
    /**
     * Session taken from LocalBackupMain's storage when the walker is built; every listing below
     * goes through it.
     */
    private BackupCallback catalog = null;
    private BackupStatusManager filter = null;
    private boolean recursive = false;
    private boolean includeFolders = false;
    private boolean includeHidden = false;
    private boolean existingOnly = false;
    private boolean checkSpace = false;

    private ArrayList pending = new ArrayList();

    /**
     * Optional; with null, measure neither checks for cancellation nor pauses nor reports.
     */
    private RestoreTask listener = null;
    /**
     * measureEntry reports only when more than reportInterval ms have passed since lastReport, and
     * calls pauseForMouse when at least progressInterval ms have passed since lastProgress. Both
     * timestamps start at 0, so the first measured entry triggers both.
     */
    private long reportInterval = 1000;
    private long lastReport = 0;

    /**
     * Running totals for one measure call, reset at its start and increased by every counted file
     * at any depth.
     */
    private int fileCount = 0;
    private long byteCount = 0L;

    private long lastProgress = 0;
    private long progressInterval = 100;

    public RestoreWalker(boolean recursive, boolean includeFolders,
                          boolean includeHidden,
                          boolean existingOnly, boolean checkSpace) {
        this(null, recursive, includeFolders, includeHidden, existingOnly,
             checkSpace);
    }

    public RestoreWalker(boolean recursive, boolean includeFolders) {
        this(null, recursive, includeFolders, false);
    }

    public RestoreWalker(boolean recursive, boolean includeFolders, boolean includeHidden) {
        this(null, recursive, includeFolders, includeHidden);
    }

    public RestoreWalker(RestoreTask listener,
                          boolean recursive, boolean includeFolders,
                          boolean includeHidden) {
        this(listener, recursive, includeFolders, includeHidden, false, false);
    }

    /**
     * The flags must be set before collectEntries, which reads them to build the initial queue.
     */
    public RestoreWalker(RestoreTask listener,
                          boolean recursive, boolean includeFolders,
                          boolean includeHidden, boolean existingOnly,
                          boolean checkSpace) {
        this.listener = listener;
        this.catalog = LocalBackupMain.getStorage().getSession();
        this.recursive = recursive;
        this.includeFolders = includeFolders;
        this.includeHidden = includeHidden;
        this.existingOnly = existingOnly;
        this.checkSpace = checkSpace;
        collectEntries();
    }

    public RestoreWalker(RestoreTask listener) {
        this(listener, (BackupStatusManager) null);
    }

    /**
     * Leaves includeHidden, existingOnly and checkSpace at their false defaults, so only the
     * filter limits the initial queue.
     */
    public RestoreWalker(RestoreTask listener, BackupStatusManager filter) {
        this.listener = listener;
        this.filter = filter;
        this.recursive = false;
        this.includeFolders = false;
        this.catalog = LocalBackupMain.getStorage().getSession();
        collectEntries();
    }

    /**
     * Each record passes the existence check, then the space check (status must be 3), then the
     * filter; idx appends in catalog order because the list starts empty.
     */
    private void collectEntries() {
        //collect root files into queue
        FileRecord[] records =
                this.catalog.getFiles(recursive, includeFolders);
        if (records != null) {
            int idx = 0;
            for (int i = 0; i < records.length; i++) {
                if (existingOnly && !records[i].getFile().exists()) {
                    continue;
                }
                if (checkSpace) {
                    LocalBackupMain.getSystemInfo();
					if (SystemInfo.getSpaceStatus(records[i].getFile()
							) != 3) {
						continue;
					}
                }
                //if status manager is specified, select only those files who has under specified status
                if (filter != null) {
                    if (filter.getStatus(records[i].getPath()) != 0) {
                        pending.add(idx++, records[i]);
                    }
                } else {
                    pending.add(idx++, records[i]);
                }
            }
        }
    }

    // return long[2] storing number of files and total size (zero if it's directory or being excluded)
    public long[] measure() {
        // Re-reads the catalog instead of draining pending, so the queue is left untouched and
        // existingOnly and checkSpace are not applied. A root passes the filter with any nonzero
        // status, and cancellation ends the loop early with partial totals. Example without a
        // filter: a 10-byte file root plus a directory holding files of 5 and 7 bytes gives {3,
        // 22}.
        this.fileCount = 0;
        this.byteCount = 0l;
        ArrayList files = new ArrayList();

        //collect root files into queue
        FileRecord[] records =
                this.catalog.getFiles(recursive, includeFolders);
        if (records != null) {
            for (int i = 0; i < records.length; i++) {
                if (this.listener != null && this.listener.isCancelled3()) {
                    break;
                }
                //if status manager is specified, select only those files who has under specified status
                if (filter != null) {
                    if (filter.getStatus(records[i].getPath()) != 0) {
                        measureEntry(records[i]);
                    }
                } else {
                    measureEntry(records[i]);
                }
            }
        }
        return new long[] {this.fileCount, this.byteCount};
    }

    /**
     * Returns {files, bytes} for one entry and adds the same amounts to fileCount and byteCount. A
     * record that is a directory and not a file is expanded through listRecords, with cancellation
     * checked before each child; with a filter, child files count only at status 2 and child
     * directories recurse only at a nonzero status. A plain file counts once, and anything else
     * adds zero.
     */
    private long[] measureEntry(FileRecord entry) {
        if (this.listener != null) {
            long now = System.currentTimeMillis();
            if (now - this.lastProgress >= this.progressInterval) {
                this.listener.pauseForMouse();
                this.lastProgress = now;
            }
        }

        long[] result = new long[] {0, 0};
        //return zero if it's not a file
        if (entry.isDirectory() && !entry.isFile()) {
            FileRecord[] children =
                    this.catalog.listRecords(entry.getPath(), recursive, this.includeFolders);
            if (children != null) {
                for (int i = 0;
                         i < children.length &&
                         (this.listener == null ||
                          !this.listener.isCancelled3()); i++) {
                    //for file
                    if (children[i].isFile()) {
                        if (filter != null) {
                            if (filter.getStatus(children[i].getPath()) == 2) {
                                result[0]++;
                                result[1] += children[i].getLength();
                                fileCount++;
                                byteCount += children[i].getLength();
                            }
                        } else {
                            result[0]++;
                            result[1] += children[i].getLength();
                            fileCount++;
                            byteCount += children[i].getLength();
                        }
                    }
                    //for sub directory
                    else if (filter != null) {
                        if (filter.getStatus(children[i].getPath()) != 0) {
                            long[] subResult = measureEntry(children[i]);
                            result[0] += subResult[0];
                            result[1] += subResult[1];
                        }
                    } else {
                        long[] subResult = measureEntry(children[i]);
                        result[0] += subResult[0];
                        result[1] += subResult[1];
                    }
                }
            }
        } else if (entry.isFile()) {
            result[0]++;
            result[1] += entry.getLength();
            fileCount++;
            byteCount += entry.getLength();
        }
        // Reporting comes after the entry is counted, so a report includes it, and recursive calls
        // may report partway through a directory.
        if (this.listener != null) {
            long now = System.currentTimeMillis();
            if (now - this.lastReport > this.reportInterval) {
                this.listener.updateProgress(fileCount, byteCount);
                lastReport = now;
            }
        }
        return result;
    }

    public synchronized boolean hasPending() {
        if (pending.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the head, skipping every entry whose filter status is 0, and returns null if the list
     * runs out while skipping, so null can come back even when hasPending was true. A directory is
     * returned itself, and its listed children, filtered the same way, go in front of the
     * remaining entries in listing order: [D, F] becomes [D1, D2, F]. Unlike measure, this listing
     * passes includeHidden.
     */
    public synchronized FileRecord takeNext() {
        FileRecord entry = null;
        //remove the first entry in pending list
        if (pending.size() > 0) {

            entry = (FileRecord) (pending.get(0));
            pending.remove(0);
            if (filter != null) {
                //skip entries with status 0
                while (entry != null && filter.getStatus(entry.getPath()) == 0) {
                    if (pending.size() <= 0) {
                        return null;
                    }
                    entry = (FileRecord) (pending.get(0));
                    pending.remove(0);
                }
            }
            //if it's directory, substitute it with it's children
            if (entry.isDirectory() && !entry.isFile()) {
                FileRecord[] records = this.catalog.listRecords(entry.getPath(),
                            recursive, includeFolders, includeHidden);
                if (records != null) {
                    int idx = 0;
                    for (int i = 0; i < records.length; i++) {
                        //if status manager is specified, select only those files who has under specified status
                        if (filter != null) {
                            if (filter.getStatus(records[i].getPath()) != 0) {
                                pending.add(idx++, records[i]);
                            }
                        } else {
                            pending.add(idx++, records[i]);
                        }
                    }
                }
            }
        }
        return entry;
    }
}
