/*
 * Writes backup-history entries through one BackupLogStore and reads them through fresh ones on
 * the same file, so each check sees what was saved rather than what one instance holds in memory.
 * The second constructor argument is the entry limit: the test fills it with two entries, reopens
 * the file, adds a third and checks that the earliest has gone.
 */
package com.solnorel.application.longcube.localbackup.log;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The backup history: entries written to the history file are read back, oldest dropped over the limit. */
class BackupLogStoreTest {

    @TempDir
    Path dir;

    @Test
    void entriesSurviveReopeningAndTheLimitDropsTheOldest() throws Exception {
        String file = dir.resolve("history_x.xml").toString();
        BackupLogStore log = new BackupLogStore(file, 2);
        BackupLogEntry first = new BackupLogEntry("Backup", BackupLogStore.TYPE_BACKUP, "first", 1000L, 2000L,
            BackupLogStore.OUTCOME_RUNNING, "", 7);
        log.addEntry(first);
        first.setEndTime(3000L);
        first.setOutcome(BackupLogStore.OUTCOME_SUCCESSFUL);
        first.setRemark("12 files");
        // The update rewrites an entry that was stored while running; the reread below shows the
        // new end time, outcome and remark, and the record id 7 from the eight-argument
        // constructor kept.
        log.updateEntry(first);
        // The pause keeps the two entries from being added in the same millisecond.
        Thread.sleep(2);
        log.addEntry(new BackupLogEntry("Restore", BackupLogStore.TYPE_RESTORE, "second", 4000L, 5000L,
            BackupLogStore.OUTCOME_FAILED, "no drive"));

        BackupLogEntry[] read = new BackupLogStore(file, 2).getEntries();
        assertEquals(2, read.length);
        // The order of the entries read back is not assumed; the updated one is picked out by its
        // description.
        BackupLogEntry back = "first".equals(read[0].getDescription()) ? read[0] : read[1];
        assertEquals(3000L, back.getEndTime());
        assertEquals(BackupLogStore.OUTCOME_SUCCESSFUL, back.getOutcome());
        assertEquals("12 files", back.getRemark());
        assertEquals(7L, back.getBackupRecordId().longValue());

        Thread.sleep(2);
        BackupLogStore again = new BackupLogStore(file, 2);
        again.addEntry(new BackupLogEntry("Backup", BackupLogStore.TYPE_BACKUP, "third", 6000L, 7000L,
            BackupLogStore.OUTCOME_SUCCESSFUL, ""));
        BackupLogEntry[] left = new BackupLogStore(file, 2).getEntries();
        assertEquals(2, left.length);
        for (BackupLogEntry e : left) {
            assertNotEquals("first", e.getDescription(), "the oldest entry goes when the limit is reached");
        }
    }
}
