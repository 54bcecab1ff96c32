/*
 * Checks how CipherUtil seals the backup key under a machine id and wraps a per-file key under the
 * backup key and a salt. Also checks DigestUtil's file digests, with progress reporting and
 * cancelling. Keys and salts come from CipherUtil.fillRandom, so each run uses new values.
 */
package com.solnorel.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solnorel.util.ByteStrings;

/** The backup key protection and the digests that restore checks files with. */
class CipherUtilTest {

    @TempDir
    Path dir;

    @Test
    void keyComesBackOnlyWithTheRightKey() {
        byte[] machineId = "0f3c9a1e-machine".getBytes(StandardCharsets.US_ASCII);
        byte[] backupKey = new byte[32];
        CipherUtil.fillRandom(backupKey);

        byte[] sealed = CipherUtil.encrypt(machineId, backupKey);
        // Sealing the same key twice gives different bytes, so sealed output cannot be compared to
        // tell whether two keys match.
        assertFalse(Arrays.equals(sealed, CipherUtil.encrypt(machineId, backupKey)), "a fresh IV each time");
        assertArrayEquals(backupKey, CipherUtil.decrypt(machineId, sealed));
        byte[] wrongKey = "other machine".getBytes(StandardCharsets.US_ASCII);
        // A wrong key must not give back the backup key. Any other result, null included, passes.
        assertFalse(Arrays.equals(backupKey, CipherUtil.decrypt(wrongKey, sealed)));
        // Five zero bytes give null rather than an exception.
        assertNull(CipherUtil.decrypt(machineId, new byte[5]));

        byte[] salt = new byte[16];
        byte[] fileKey = new byte[32];
        CipherUtil.fillRandom(salt);
        CipherUtil.fillRandom(fileKey);
        byte[] wrapped = CipherUtil.wrapKey(backupKey, salt, fileKey);
        // For a 32-byte file key the wrapped form is 16 bytes longer, 48 in all.
        assertEquals(48, wrapped.length, "the backup file header holds 48 bytes");
        assertArrayEquals(fileKey, CipherUtil.decryptKey(backupKey, salt, wrapped));
        assertFalse(Arrays.equals(fileKey, CipherUtil.decryptKey(machineId, salt, wrapped)));

        assertEquals(32, CipherUtil.digest(backupKey).length);
    }

    @Test
    void digestsFilesAndStopsWhenCancelled() throws Exception {
        // 200 KiB, which is 204800 bytes. The last total that onProgress receives must equal this
        // length.
        byte[] content = new byte[200 * 1024];
        Arrays.fill(content, (byte) 'x');
        File file = Files.write(dir.resolve("big.bin"), content).toFile();
        String expected = ByteStrings.toHexString(DigestUtil.sha256(content));

        long[] seen = {0};
        ProgressCallback counting = new ProgressCallback() {
            public void onProgress(long total) { seen[0] = total; }
            public boolean isCancelled() { return false; }
        };
        assertEquals(expected, ByteStrings.toHexString(DigestUtil.digestFile(file, counting)));
        assertEquals(content.length, seen[0]);
        // A null callback is accepted and the hex digest matches the byte digest above.
        assertEquals(expected, DigestUtil.sha256HexOfFile(file, null));
        // 9e107d9d372bb6826bd81d3542a419d6 is the well-known MD5 of this sentence.
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", DigestUtil.md5HexOfFile(
                Files.writeString(dir.resolve("fox"), "The quick brown fox jumps over the lazy dog").toFile(), null));

        ProgressCallback cancelled = new ProgressCallback() {
            public void onProgress(long total) { }
            public boolean isCancelled() { return true; }
        };
        // A callback that reports cancelled from the start makes both digest methods give null
        // instead of a digest.
        assertNull(DigestUtil.digestFile(file, cancelled));
        assertNull(DigestUtil.sha256HexOfFile(file, cancelled));
    }
}
