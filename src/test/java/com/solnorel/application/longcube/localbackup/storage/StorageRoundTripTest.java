/*
 * Tests, against a fresh destination under a JUnit temp directory, three things: a file backed up
 * in encrypted chunks decrypts back to its exact bytes; a byte-identical copy reuses those chunks,
 * each with a link count of two; and importing an index list that holds a duplicate record throws
 * SQLException. Each test begins with openNewStorage, which stores the destination path and a
 * unique id in LocalBackupMain's settings, stores a new password and opens the storage for that
 * id. TestHosts.init runs once, in the static initializer, before any test.
 */
package com.solnorel.application.longcube.localbackup.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.restore.RestoreLoaderThread;
import com.solnorel.application.longcube.localbackup.restore.RestorePanel;
import com.solnorel.application.longcube.mediacenter.TestHosts;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Files written to the backup destination in encrypted chunks come back as they were. */
class StorageRoundTripTest {

    static {
        TestHosts.init();
    }

    @TempDir
    Path dir;

    /** A new backup destination with its password, opened as the backup program opens it. */
    private StorageBackend openNewStorage() throws Exception {
        // nanoTime gives a different id on each call, so every test gets its own destination id
        // even within one process.
        String id = "test_" + System.nanoTime();
        Path dest = Files.createDirectories(dir.resolve("drive"));
        LocalBackupMain.setStringValue("backup.destination", dest.toString());
        LocalBackupMain.setStringValue("backup.destination_id", id);
        LocalBackupMain.storeNewPassword("secret-1".toCharArray());
        // openStorage is given the same id that was just stored as backup.destination_id.
        return LocalBackupMain.openStorage(id);
    }

    @Test
    void chunkedFileRoundTripAndSharedChunkLinks() throws Exception {
        StorageBackend storage = openNewStorage();
        LocalBackupMain.getOrCreateBackupTask();

        // 5 * 1024 * 1024 + 123 = 5,243,003 bytes; the fixed seed 7 gives the same content on
        // every run.
        byte[] data = new byte[5 * 1024 * 1024 + 123];
        new Random(7).nextBytes(data);
        File original = Files.write(dir.resolve("big.bin"), data).toFile();
        // copy.bin holds the same bytes as big.bin, so backing it up later is expected to land on
        // the chunks already stored.
        File copy = Files.write(dir.resolve("copy.bin"), data).toFile();

        BackupWriter writer = storage.getWriter();
        BackupResult[] parts = writer.backupFile(original, false, false);
        assertEquals(2, parts.length, "a file over 4 MiB is stored in two chunks");
        assertEquals(data.length, parts[0].getPartSize() + parts[1].getPartSize());

        File restored = dir.resolve("restored.bin").toFile();
        try (FileOutputStream out = new FileOutputStream(restored)) {
            for (BackupResult part : parts) {
                assertNotEquals(part.getPartName(), part.getChecksum(), "the stored chunk is encrypted");
                // One scratch file is reused: each chunk is decrypted into it and read in full
                // before the next chunk is decrypted into it, and the parts are appended in array
                // order.
                File plain = dir.resolve("part").toFile();
                storage.getCache().decryptToFile(part.getPartPath(), plain, part.getPartSize());
                out.write(Files.readAllBytes(plain.toPath()));
            }
        }
        assertArrayEquals(data, Files.readAllBytes(restored.toPath()));

        BackupResult[] again = writer.backupFile(copy, false, false);
        DestinationFilePool pool = storage.getIndex().getMetadata();
        // Walks the chunks one by one. After two backups of the same bytes, the pool's record for
        // each chunk should count two links.
        for (int i = 0; i < parts.length; i++) {
            assertEquals(parts[i].getPartPath(), again[i].getPartPath(), "an unchanged chunk is stored once");
            assertEquals(2, pool.find(parts[i].getPartName(), parts[i].getPartSize()).getLinkCount(),
                "each file that uses the chunk links to it");
        }
    }

    @Test
    void anIndexImportThatCannotStoreEveryRecordFails() throws Exception {
        StorageBackend storage = openNewStorage();
        // Two tab-separated records of ten fields each. The list file below holds a twice, so its
        // three lines carry only two distinct records, and the import is expected to throw
        // SQLException.
        String a = "a1\t10\tnull\tdata/a1\t1\t10\td1\t1\t3\t3", b = "b2\t20\tnull\tdata/b2\t1\t20\td2\t1\t3\t3";
        File list = Files.write(dir.resolve("1.dfp"), (a + "\n" + a + "\n" + b + "\n").getBytes()).toFile();
        RestoreLoaderThread loader = new RestoreLoaderThread(new StorageBackend[] {storage});
        DestinationFilePool pool = storage.getIndex().getMetadata();
        assertThrows(SQLException.class, () -> pool.importIndex(loader, new RestorePanel(loader), list));
    }
}
