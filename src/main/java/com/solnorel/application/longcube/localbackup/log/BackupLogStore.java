/*
 * Keeps a bounded log of BackupLogEntry records both in memory and in an XML file accessed through
 * XmlConfig, each entry stored as a section named by its key under the "log" root. The constructor
 * reads the latest_update timestamp and then calls load, which rebuilds the in-memory list from
 * the file's sections and trims it to maxEntries. addEntry, updateEntry and clear change the
 * store, refresh latest_update and save the file, so the file on disk follows each change.
 * addEntry and load drop entries from the front of the list once the quota is reached. addEntry,
 * updateEntry, exportTo, clear and getEntries are synchronized on the instance.
 */
package com.solnorel.application.longcube.localbackup.log;

import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.xml.XmlConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public class BackupLogStore {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_BACKUP = 1;
    public static final int TYPE_RESTORE = 2;
    public static final int TYPE_MAINTENANCE = 3;
    
    public static final int OUTCOME_UNKNOWN = 0;
    public static final int OUTCOME_RUNNING = 1;
    public static final int OUTCOME_SUCCESSFUL = 2;
    public static final int OUTCOME_FAILED = 3;
    public static final int OUTCOME_STOPPED = 4;
    public static final int OUTCOME_CANCELED = 5;
    public static final int OUTCOME_COMPLETED_WITH_FILES_SKIPPED = 6;
    public static final int OUTCOME_COMPLETED_WITH_ERRORS = 7;
    public static final int OUTCOME_NOT_ENABLED = 8;
    public static final int OUTCOME_STORAGE_NOT_CONNECTED = 9;
    public static final int OUTCOME_OTHER = 10;
    
    private static final String KEY_ROOT = "log";
    private static final String KEY_LATEST_UPDATE = "latest_update"; // time of the last update in milliseconds since January 1, 1970 UTC, as returned by System.currentTimeMillis()
    
    private static final String KEY_ENTRY_PREFIX = "t";
    private static final String KEY_TYPE = "type";
    private static final String KEY_ID = "id";
    private static final String KEY_EVENT = "event";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_BEGIN_TIME = "begin_time";
    private static final String KEY_END_TIME = "end_time";
    private static final String KEY_OUTCOME = "outcome";
    private static final String KEY_REMARK = "remark";
    private static final String KEY_BACKUP_RECORD_ID = "backup_record_id";
    /**
     * Quota of entries kept; zero or a negative value turns trimming off in both addEntry and
     * load.
     */
    private int maxEntries = 30;
    
    private XmlConfig store = null;
    private String fileName = null;
    /**
     * Entries in the order they were loaded or added, with index 0 treated as the oldest.
     */
    private ArrayList entries = new ArrayList();
    /**
     * Millisecond timestamp of the latest change, mirrored into the store under latest_update; -1
     * until the constructor reads or sets it.
     */
    private long latestUpdate = -1;

    public BackupLogStore(String fileName, int maxEntries) {
        store = new XmlConfig(KEY_ROOT, fileName);
        this.fileName = fileName;
        this.maxEntries = maxEntries;
        
        // load latest update
        String s = store.getString(KEY_ROOT + "." + KEY_LATEST_UPDATE);
        // A file without latest_update gets one written and saved at once; a stored value that is
        // not a number makes Long.parseLong throw out of the constructor.
        if (s == null) {
            touchLatestUpdate();
            store.save();
        } else {
            latestUpdate = Long.parseLong(s);
        }
        
        // load log entries
        load();
    }
    
    /**
     * Takes effect on the next addEntry, whose loop then trims any excess over the new limit.
     */
    public void setMaxEntries(int max) {
        maxEntries = max;
    }

    public synchronized void addEntry(BackupLogEntry entry) {
        long time = System.currentTimeMillis();
        // The key is "t" plus the current milliseconds, so a time of 5000 gives "t5000".
        String key = KEY_ENTRY_PREFIX + time;
        
        // If that section already exists, a counter is appended with no separator, trying
        // "t50000", "t50001" and so on until a free name is found.
        if (store.hasKey(KEY_ROOT + "." + key)) {
            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                key = KEY_ENTRY_PREFIX + time + "" + i;
                if (!store.hasKey(KEY_ROOT + "." + key)) {
                    break;
                }
            }
        }

        // remove entries over quota
        if (maxEntries > 0) {
            // Uses >= because one entry is about to be added: with maxEntries 30 and 30 entries
            // held, one is removed and the new one brings the count back to 30.
            while (entries.size() >= maxEntries) { 
                // remove the oldest
                BackupLogEntry e = (BackupLogEntry) entries.get(0);
                entries.remove(0);
                
                // remove the old entry on store
                String oldKey = KEY_ROOT + "." + e.getKey();
                // The section must go from the file too, or load would bring the entry back when
                // the store is next opened.
                store.removeSection(oldKey);
            }
        }
        
        // assign key
        entry.setKey(key);
        // The key is set before the entry joins the list, so later trimming and updateEntry find
        // its section.
        entries.add(entry);
        
        // save as xml
        String keyPrefix = KEY_ROOT + "." + key + ".";

        // Every field is written with setValueSaving and the false flag, and a single save follows
        // once latest_update is refreshed.
        store.setValueSaving(keyPrefix + KEY_ID, entry.getId(), false);
        store.setValueSaving(keyPrefix + KEY_EVENT, entry.getEvent(), false);
        store.setValueSaving(keyPrefix + KEY_TYPE, Integer.toString(entry.getType()), false);
        store.setValueSaving(keyPrefix + KEY_DESCRIPTION, entry.getDescription(), false);
        store.setValueSaving(keyPrefix + KEY_BEGIN_TIME, Long.toString(entry.getBeginTime()), false);
        store.setValueSaving(keyPrefix + KEY_END_TIME, Long.toString(entry.getEndTime()), false);
        store.setValueSaving(keyPrefix + KEY_OUTCOME, Integer.toString(entry.getOutcome()), false);
        store.setValueSaving(keyPrefix + KEY_REMARK, entry.getRemark(), false);
        // The record id is written for every type, though load reads it back only for backup
        // entries.
        store.setValueSaving(keyPrefix + KEY_BACKUP_RECORD_ID, Long.toString(entry.getBackupRecordId().longValue()), false);
        touchLatestUpdate();
        store.save();
    }
    
    public synchronized void updateEntry(BackupLogEntry entry) {
        // The list is not touched: if the caller changed an object returned by getEntries, the
        // list already holds those changes and only the file is rewritten.
        String key = entry.getKey();
        String keyPrefix = KEY_ROOT + "." + key + ".";

        store.setValueSaving(keyPrefix + KEY_ID, entry.getId(), false);
        store.setValueSaving(keyPrefix + KEY_EVENT, entry.getEvent(), false);
        store.setValueSaving(keyPrefix + KEY_TYPE, Integer.toString(entry.getType()), false);
        store.setValueSaving(keyPrefix + KEY_DESCRIPTION, entry.getDescription(), false);
        store.setValueSaving(keyPrefix + KEY_BEGIN_TIME, Long.toString(entry.getBeginTime()), false);
        store.setValueSaving(keyPrefix + KEY_END_TIME, Long.toString(entry.getEndTime()), false);
        store.setValueSaving(keyPrefix + KEY_OUTCOME, Integer.toString(entry.getOutcome()), false);
        store.setValueSaving(keyPrefix + KEY_REMARK, entry.getRemark(), false);
        store.setValueSaving(keyPrefix + KEY_BACKUP_RECORD_ID, Long.toString(entry.getBackupRecordId().longValue()), false);
        touchLatestUpdate();
        store.save();
    }
    
    /**
     * Write all entries, in the format of the history file, to an XML file that is replaced if it exists.
     */
    public synchronized void exportTo(String exportFileName) {
        try {
            // Copies the history file as last saved instead of writing the in-memory list out.
            Files.copy(new File(fileName).toPath(), new File(exportFileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed copy is only printed, so callers get no signal that the export did not
            // happen.
            e.printStackTrace();
        }
    }
    
    public synchronized void clear() {
        // remove all entries
        entries.clear();
        
        // clear all sections under the root key
        String[] keys = store.getSections(KEY_ROOT);
        
        // With no sections nothing is removed, and neither latest_update nor the file is changed.
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                String key = KEY_ROOT + "." + keys[i];
                store.removeSection(key);
            }
            touchLatestUpdate();
            store.save();
        }
    }
    
    private void load() {
        // clear all entries
        entries.clear();
        
        // get all sections under the root key
        String[] keys = store.getSections(KEY_ROOT);    
        
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {    
                // Defaults for any field left unread because an earlier read threw.
                String id = LocalizedStrings.localize("Unknown");
                String event = LocalizedStrings.localize("Unknown");
                int type = TYPE_UNKNOWN;
                String description = "";
                long beginTime = 0;
                long endTime = 0;
                int outcome = OUTCOME_UNKNOWN;
                String remark = "";
                long backupRecordId = -1;
                String str;

                // Fields are read in order and a failure stops the rest: a missing type value
                // makes Integer.parseInt(null) throw NumberFormatException, so id and event keep
                // what was read and every later field keeps its default.
                try {
                    id = store.getString(KEY_ROOT + "." + keys[i] + "." + KEY_ID);
                    event = store.getString(KEY_ROOT + "." + keys[i] + "." + KEY_EVENT);
                    type = Integer.parseInt(store.getString(KEY_ROOT + "." + keys[i] + "." + KEY_TYPE));
                    description = store.getString(KEY_ROOT + "." + keys[i] + "." + KEY_DESCRIPTION);
                    beginTime = Long.parseLong(store.getString(KEY_ROOT + "." + keys[i] + "." + KEY_BEGIN_TIME));
                    endTime = Long.parseLong(store.getString(KEY_ROOT + "." + keys[i] + "." + KEY_END_TIME));
                    outcome = Integer.parseInt(store.getString(KEY_ROOT + "." + keys[i] + "." + KEY_OUTCOME));
                    remark = store.getString(KEY_ROOT + "." + keys[i] + "." + KEY_REMARK);
                    
                    // Only backup entries read a record id; other types, and backup entries with
                    // an empty or missing value, keep -1.
                    if (type == TYPE_BACKUP) {
                        str = store.getString(KEY_ROOT + "." + keys[i] + "." + KEY_BACKUP_RECORD_ID);
                        if ((str != null) && (str.length() > 0)) {
                            backupRecordId = Long.parseLong(str);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // The entry is added even after a read failure, so a damaged section still shows
                // up with default values instead of being dropped.
                BackupLogEntry entry = new BackupLogEntry(id, event, type, description, beginTime, endTime, outcome, remark, backupRecordId);
                entry.setKey(keys[i]);
                entries.add(entry);
            }
        }

        // remove old entries over quota
        if (maxEntries > 0) {
            boolean changed = false;
            // Uses > since nothing is being added; with maxEntries 30 and 33 sections loaded, the
            // first three are removed.
            while (entries.size() > maxEntries) {
                // remove the oldest
                BackupLogEntry e = (BackupLogEntry) entries.get(0);
                entries.remove(0);
                
                // remove the old entry on store
                String oldKey = KEY_ROOT + "." + e.getKey();
                store.removeSection(oldKey);  
                changed = true;
            }
            
            // save if changed
            if (changed) {
                // Saves only when something was trimmed, so a load within quota leaves the file as
                // it was.
                store.save();
            }
        }
    }
    
    public synchronized BackupLogEntry[] getEntries() {
        // A new array is returned, so callers cannot change the list's order or size, but the
        // elements are the same entry objects the store holds.
        BackupLogEntry[] list = new BackupLogEntry[entries.size()];
        
        for (int i = 0; i < entries.size(); i++) {
            list[i] = (BackupLogEntry) entries.get(i);
        }
        
        return list;
    }
    
    private void touchLatestUpdate() {
        // Sets the value without saving, leaving the save to the caller, including the
        // constructor's first save.
        latestUpdate = System.currentTimeMillis();
        store.setValueSaving(KEY_ROOT + "." + KEY_LATEST_UPDATE, Long.toString(latestUpdate), false);
    }
    
    public long getLatestUpdate() {
        return latestUpdate;
    }
}
