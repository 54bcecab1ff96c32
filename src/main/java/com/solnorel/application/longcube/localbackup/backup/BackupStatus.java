/*
 * Keeps a mutable snapshot of a backup run: a state code from the constants below, file and byte
 * counters, a progress triple and a status line. Fields change only through setters, and getters
 * return the last stored value without computing anything. setState is the one setter with a side
 * effect: it also replaces statusText with the localized message that describeState builds for the
 * new code.
 */
package com.solnorel.application.longcube.localbackup.backup;

import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;

public class BackupStatus {
    /**
     * State codes 0 to 14 each map to their own message in describeState; -1 and any unknown code
     * fall to the default and read as stopped.
     */
    public static final int STATE_UNDEFINED = -1;
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PAUSED = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_CALCULATING = 3;
    public static final int STATE_DELETING = 4;
    public static final int STATE_GENERATING_RECORDS = 5;
    public static final int STATE_CHECKING_DELETED = 6;
    public static final int STATE_LOADING_LIST = 7;
    public static final int STATE_BACKING_UP = 8;
    public static final int STATE_MERGING = 9;
    public static final int STATE_SAVING_RECORDS = 10;
    public static final int STATE_DIAGNOSTICS = 11;
    public static final int STATE_FAILED = 12;
    public static final int STATE_COMPLETE = 13;
    public static final int STATE_NOT_ENABLED = 14;
    /**
     * Starts at -1, so a fresh instance reports STATE_UNDEFINED while statusText stays null until
     * the first setState call.
     */
    private int state = -1;
    private String name = null;
    private int filesTotal = 0;
    private long totalBytes = 0L;
    private int filesSkipped = 0;
    private int filesCopied = 0;
    private int filesFailed = 0;
    private int retries = 0;
    private int paused = 0;
    private long bytesProcessed = 0L;
    private long bytesSkipped = 0L;
    private long bytesBackedUp = 0L;
    private long bytesDeleted = 0L;
    private int diagnosticsErrors = 0;
    private int warnings = 0;
    private int skipCount = 0;
    private int pendingCount = 0;
    private int completedCount = 0;
    private int removedCount = 0;
    /**
     * Written together with progressMax and progressStep by setProgress; no setter changes one of
     * the three alone.
     */
    private int progressCurrent = 0;
    private int progressMax = 0;
    private int progressStep = 0;
    private String statusText = null;

    public BackupStatus() {
    }

    public int getState() {
        return this.state;
    }

    /**
     * Any text set earlier through setStatusText is overwritten here, so a custom status line
     * lasts only until the next state change.
     */
    public void setState(int state) {
        this.state = state;
        // The message is built once, at this call; for states 4 and 8 the destination name is
        // captured now, and a later change of destination does not update statusText until
        // setState runs again.
        this.setStatusText(this.describeState());
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFilesTotal() {
        return this.filesTotal;
    }

    public void setFilesTotal(int filesTotal) {
        this.filesTotal = filesTotal;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public int getFilesSkipped() {
        return this.filesSkipped;
    }

    public void setFilesSkipped(int filesSkipped) {
        this.filesSkipped = filesSkipped;
    }

    public int getFilesCopied() {
        return this.filesCopied;
    }

    public void setFilesCopied(int filesCopied) {
        this.filesCopied = filesCopied;
    }

    public int getFilesFailed() {
        return this.filesFailed;
    }

    public void setFilesFailed(int filesFailed) {
        this.filesFailed = filesFailed;
    }

    public int getRetries() {
        return this.retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getPaused() {
        return this.paused;
    }

    public long getBytesProcessed() {
        return this.bytesProcessed;
    }

    public long getBytesSkipped() {
        return this.bytesSkipped;
    }

    public long getBytesDeleted() {
        return this.bytesDeleted;
    }

    public void setBytesDeleted(long bytesDeleted) {
        this.bytesDeleted = bytesDeleted;
    }

    public long getBytesBackedUp() {
        return this.bytesBackedUp;
    }

    public void setBytesBackedUp(long bytesBackedUp) {
        this.bytesBackedUp = bytesBackedUp;
    }

    public void setBytesProcessed(long bytesProcessed) {
        this.bytesProcessed = bytesProcessed;
    }

    /**
     * Same effect as setBytesProcessed: the stored total is replaced, not incremented, so callers
     * pass a running total, e.g. 4096 after one 4096-byte file and 10240 after a further 6144.
     */
    public void updateBytesProcessed(long bytesProcessed) {
        this.bytesProcessed = bytesProcessed;
    }

    public void setBytesSkipped(long bytesSkipped) {
        this.bytesSkipped = bytesSkipped;
    }

    public int getDiagnosticsErrors() {
        return this.diagnosticsErrors;
    }

    public void setDiagnosticsErrors(int diagnosticsErrors) {
        this.diagnosticsErrors = diagnosticsErrors;
    }

    public int getWarnings() {
        return this.warnings;
    }

    public void setWarnings(int warnings) {
        this.warnings = warnings;
    }

    public void setRemovedCount(int removedCount) {
        this.removedCount = removedCount;
    }

    public int getSkipCount() {
        return this.skipCount;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    public int getPendingCount() {
        return this.pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public int getCompletedCount() {
        return this.completedCount;
    }

    public void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }

    public int getProgressStep() {
        return this.progressStep;
    }

    public int getProgressCurrent() {
        return this.progressCurrent;
    }

    public int getProgressMax() {
        return this.progressMax;
    }

    /**
     * Overwrites all three progress values at once; they are stored exactly as passed.
     */
    public void setProgress(int current, int max, int step) {
        this.progressCurrent = current;
        this.progressMax = max;
        this.progressStep = step;
    }

    /**
     * Builds a localized message for the current state code by looking up a fixed key through
     * LocalizedStrings.localize; it reads state at call time and stores nothing.
     */
    public String describeState() {
        switch(this.state) {
        case 0:
            return LocalizedStrings.localize("stopped");
        case 1:
            return LocalizedStrings.localize("Paused");
        case 2:
            return LocalizedStrings.localize("Preparing_backup_");
        case 3:
            return LocalizedStrings.localize("Calculating_backup_size_");
        case 4:
            // Appends the display name of LocalBackupMain.getBackupDestination() and a literal
            // ellipsis to the localized prefix, so the text depends on the destination at the
            // moment of the call.
            return LocalizedStrings.localize("Deleting_files_not_selected_for_backup_from_") + LocalBackupMain.getDisplayName(LocalBackupMain.getBackupDestination()) + "...";
        case 5:
            return LocalizedStrings.localize("Generating_latest_backup_records_");
        case 6:
            return LocalizedStrings.localize("Checking_for_files_deleted_since_last_backup_");
        case 7:
            return LocalizedStrings.localize("Loading_file_list_from_backup_storage_for_integrity_check_Please_be_patient_comma_this_will_take_quite_a_while_");
        case 8:
            return LocalizedStrings.localize("Backing_up_files_to_") + LocalBackupMain.getDisplayName(LocalBackupMain.getBackupDestination()) + "...";
        case 9:
            return LocalizedStrings.localize("Merging_versions_");
        case 10:
            return LocalizedStrings.localize("Saving_backup_records_");
        case 11:
            return LocalizedStrings.localize("Running_diagnostics_This_may_take_quite_a_while_Please_wait_");
        case 12:
            return LocalizedStrings.localize("failed");
        case 13:
            return LocalizedStrings.localize("Complete");
        case 14:
            return LocalizedStrings.localize("backup_not_enabled");
        // Covers -1 and any code outside 0 to 14, which all read the same as STATE_STOPPED.
        default:
            return LocalizedStrings.localize("stopped");
        }
    }

    public String getStatusText() {
        return this.statusText;
    }

    /**
     * Replaces the text without touching state; describeState is not consulted, so the text and
     * the state code can disagree until the next setState.
     */
    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    /**
     * After this, getStatusText returns null until setStatusText or setState stores a new line.
     */
    public void clearStatusText() {
        this.statusText = null;
    }
}
