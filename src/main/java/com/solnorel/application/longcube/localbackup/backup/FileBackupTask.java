/*
 * Backs up a single file through a BackupWriter and reports the outcome to a BackupTask. On
 * success it records the file's modification time, size, identifier and per-part names and sizes;
 * on any exception it reports the error instead.
 */
package com.solnorel.application.longcube.localbackup.backup;

import com.solnorel.application.longcube.localbackup.storage.BackupResult;
import com.solnorel.application.longcube.localbackup.storage.BackupWriter;

import java.io.File;
import java.io.FileNotFoundException;

public class FileBackupTask {
    private BackupTask recorder = null;
    private BackupWriter storage = null;

    public FileBackupTask(BackupTask recorder, BackupWriter storage) {
        this.recorder = recorder;
        this.storage = storage;
    }

    public void backupFile(File file, boolean flag) {
        try {
            BackupResult[] results = this.storage.backupFile(file, flag, true);
            // Nothing is recorded when the task was cancelled during the storage call or when
            // storage returned null.
            if (this.recorder.isCancelled2() || results == null) {
                return;
            }

            String[] partPaths = new String[results.length];
            String[] partNames = new String[results.length];
            long[] partSizes = new long[results.length];
            long fileSize = 0L;
            long lastModified = file.lastModified();
            String fileId = null;

            // fileId and fileSize are overwritten on each pass, so the recorded values come from
            // the last result; with an empty array they stay null and 0.
            for(int i = 0; i < results.length; ++i) {
                fileId = results[i].getFileId();
                fileSize = results[i].getFileSize();
                partPaths[i] = results[i].getPartPath();
                partNames[i] = results[i].getPartName();
                partSizes[i] = results[i].getPartSize();
            }

            this.recorder.recordFile(file, lastModified, fileSize, fileId, partNames, partSizes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            this.recorder.onBackupError(this.storage, file, e);
        } catch (Exception e) {
            e.printStackTrace();
            this.recorder.onBackupError(this.storage, file, e);
        }

    }

    /**
     * Both byte counts come straight from the writer.
     */
    public long getBytesCopied() {
        return this.storage.getTotalBytes();
    }

    public long getBytesTotal() {
        return this.storage.getBytesInRun();
    }
}
