/*
 * Holds one backup log record: an event name, a type and outcome code from BackupLogStore's
 * constants, begin and end times, a remark and a linked backup record id. The three constructors
 * chain downward. The shorter ones fill in a backup record id of 0 and then an id taken from the
 * current time in milliseconds as text. The key field is separate from id: it starts as
 * "undefined" and BackupLogStore assigns it as the name of the entry's section in the store.
 * getOutcomeText turns the outcome code into a localized label.
 */
package com.solnorel.application.longcube.localbackup.log;

import com.solnorel.application.longcube.localbackup.LocalizedStrings;

public class BackupLogEntry {
    /**
     * Section name under the store's root; BackupLogStore.updateEntry writes to whatever key is
     * here, so an entry must get its key from addEntry or load before it is updated.
     */
    String key = "undefined";
    String id = null;
    String event = null;
    int type = -1;
    String description = null;
    long beginTime = -1;
    long endTime = -1;
    int outcome = 0;
    String remark;
    long backupRecordId = -1;
    
    public BackupLogEntry(String event, int type, String description, long beginMs, long endMs, int outcome, String remark) {
        // Defaults the backup record id to 0, unlike the -1 that BackupLogStore.load uses when
        // none is stored.
        this(event, type, description, beginMs, endMs, outcome, remark, 0);
    }

    public BackupLogEntry(String event, int type, String description, long beginMs, long endMs, int outcome, String remark, long backupRecordId) {
        // The id is the current time in milliseconds as text, so two entries built in the same
        // millisecond get the same id.
        this(Long.toString(System.currentTimeMillis()), event, type, description, beginMs, endMs, outcome, remark, backupRecordId);
    }

    public BackupLogEntry(String id, String event, int type, String description, long beginMs, long endMs, int outcome, String remark, long backupRecordId) {
        this.id = id;
        this.event = event;
        this.type = type;
        this.description = description;
        beginTime = beginMs;
        endTime = endMs;
        this.outcome = outcome;
        this.remark = remark;
        this.backupRecordId = backupRecordId;
    }
    
    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    
    public int getOutcome() {
        return outcome;
    }
    
    public void setOutcome(int outcome) {
        this.outcome = outcome;
    }
    
    /**
     * Maps each listed outcome code to a localized label; OUTCOME_UNKNOWN, OUTCOME_OTHER and any
     * code outside the constants fall to the default and yield an empty string.
     */
    private String outcomeLabel(int outcome) {
        String label;
        
        switch (outcome) {
            case BackupLogStore.OUTCOME_RUNNING:
                label = LocalizedStrings.localize("Running");
                break;
            case BackupLogStore.OUTCOME_SUCCESSFUL:
                label = LocalizedStrings.localize("Succeessful");
                break;
            case BackupLogStore.OUTCOME_FAILED:
                label = LocalizedStrings.localize("failed");
                break;
            case BackupLogStore.OUTCOME_STOPPED:
                label = LocalizedStrings.localize("stopped");
                break;
            case BackupLogStore.OUTCOME_CANCELED:
                label = LocalizedStrings.localize("canceled");
                break;
            case BackupLogStore.OUTCOME_COMPLETED_WITH_FILES_SKIPPED:
                label = LocalizedStrings.localize("completed_with_files_skipped");
                break;
            case BackupLogStore.OUTCOME_COMPLETED_WITH_ERRORS:
                label = LocalizedStrings.localize("completed_with_errors");
                break;
            case BackupLogStore.OUTCOME_NOT_ENABLED:
                label = LocalizedStrings.localize("not_enabled");
                break;
            case BackupLogStore.OUTCOME_STORAGE_NOT_CONNECTED:
                label = LocalizedStrings.localize("storage_not_connected");
                break;
            default:
                label = "";
                break;
        }
        
        return label;
    }
    
    public String getOutcomeText() {
        return outcomeLabel(outcome);
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
    
    /**
     * Returns the primitive field boxed into a Long; BackupLogStore unboxes it with longValue when
     * writing.
     */
    public Long getBackupRecordId() {
        return backupRecordId;
    }
    
    public void setBackupRecordId(long id) {
        backupRecordId = id;
    }

}
