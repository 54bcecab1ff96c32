package com.solnorel.application.longcube.localbackup.storage;

/**
 * One stored part of a backed-up file: where the part was written, the digest of the whole file, the digest and
 * length of the part's plain data, and the digest of the stored (encrypted) file.
 */
public class BackupResult {
    private String partPath = null;
    private String fileId = null;
    private String partName = null;
    private String checksum = null;
    private long fileSize = 0;
    private long partSize = 0;
    public BackupResult(String partPath, String fileId, String partName, String checksum, long fileSize, long partSize) {
        this.partPath = partPath;
        this.fileId = fileId;
        this.partName = partName;
        this.checksum = checksum;
        this.fileSize = fileSize;
        this.partSize = partSize;
    }
    public String getPartPath() {
        return this.partPath;
    }
    public String getFileId() {
        return this.fileId;
    }
    public String getPartName() {
        return this.partName;
    }
    public String getChecksum() {
        return this.checksum;
    }
    public long getFileSize() {
        return this.fileSize;
    }
    public long getPartSize() {
        return this.partSize;
    }
}
