/*
 * Runs a storage check and writes its outcome as an entry in the history log: result code 2 with
 * an OK message when a destination is set and the storage is ready, otherwise code 3 with a
 * message naming the failed check.
 */
package com.solnorel.application.longcube.localbackup.diagnosis;

import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.localbackup.log.BackupLogEntry;
import com.solnorel.application.longcube.localbackup.storage.StorageBackend;

public class BackupDiagnosis {
    public BackupDiagnosis() {
    }

    public static boolean isStorageConnected() {
        StorageBackend storage = LocalBackupMain.getStorage();
        // Reports false when LocalBackupMain has no storage object, without calling isReady.
        return storage != null ? storage.isReady() : false;
    }

    public static boolean isEnabled() {
        return true;
    }

    public static void runDiagnosis() {
        long startTime = System.currentTimeMillis();
        int result = 2;
        String message = "";
        // Checks run in order and stop at the first failure, so a missing destination is reported
        // without checking the connection.
        if (LocalBackupMain.getBackupDestination() == null) {
            message = message + LocalizedStrings.localize("Backup_storage_is_not_specified_");
            result = 3;
        } else if (!isStorageConnected()) {
            message = message + LocalizedStrings.localize("Backup_storage_is_not_connected_");
            result = 3;
        } else {
            message = message + LocalizedStrings.localize("Backup_storage_OK_");
        }

        long endTime = System.currentTimeMillis();
        BackupLogEntry entry = new BackupLogEntry(LocalizedStrings.localize("Diagnosis"), 3, LocalizedStrings.localize("System_diagnosis"), startTime, endTime, result, message);
        LocalBackupMain.getHistoryLog().addEntry(entry);
    }
}
