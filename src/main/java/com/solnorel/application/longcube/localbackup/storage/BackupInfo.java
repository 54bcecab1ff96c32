package com.solnorel.application.longcube.localbackup.storage;

/**
 * The lines of a _computer_name file: the backup id, the computer name, the date of the last backup and the
 * logical time of the last save.
 */
public class BackupInfo {
    private String backupId = null;
    private String computerName = null;
    private long lastBackupDate = 0;
    private long logicalTime = 0;
    public BackupInfo(String backupId, String computerName, long lastBackupDate, long logicalTime) {
        this.backupId = backupId;
        this.computerName = computerName;
        this.lastBackupDate = lastBackupDate;
        this.logicalTime = logicalTime;
    }
    public String getBackupId() {
        return this.backupId;
    }
    public String getComputerName() {
        return this.computerName;
    }
    public long getLastBackupDate() {
        return this.lastBackupDate;
    }
    public long getLogicalTime() {
        return this.logicalTime;
    }
}
