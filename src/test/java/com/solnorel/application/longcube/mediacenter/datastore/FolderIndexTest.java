/*
 * Drives MediaCenterMain's file store through the Music folder of its data directory. First comes
 * the start-up scan, which must drop an indexed file that has vanished and add one that has
 * appeared. Then comes the directory watch, which must follow writes, changes, deletes, a folder
 * moved in and a folder removed whole. Results from the watch arrive in the background, so each of
 * those checks polls through await.
 */
package com.solnorel.application.longcube.mediacenter.datastore;

import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.TestHosts;
import com.solnorel.application.longcube.mediacenter.datastore.file.FileObject;
import com.solnorel.util.FileUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

/** The file index follows the LongCube folder: the scan at start, then the watch. */
class FolderIndexTest {

    static {
        TestHosts.init();
    }

    private static FileObject indexed(String relativePath) {
        return MediaCenterMain.getFileStore().getFileWithRelativePath(relativePath);
    }

    private static Path write(Path file, String text) throws Exception {
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks the condition up to 100 times with 100 ms pauses, about ten seconds in all, then
     * asserts it once more so that a timeout fails on the last result.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void theIndexFollowsTheFolderFromStartOn() throws Exception {
        Path music = Files.createDirectories(Paths.get(MediaCenterMain.getMediaCenterDataDirectory(), "Music"));
        // Since the last run one indexed file was removed and one was added.
        Path gone = write(music.resolve("gone.mp3"), "gone");
        // gone.mp3 is put in the index and then deleted from disk, and song.mp3 is written without
        // being indexed, all before the scan thread is waited for.
        MediaCenterMain.getFileStore().saveFileIfAddedOrModified(gone.toFile(), true);
        Files.delete(gone);
        write(music.resolve("song.mp3"), "song");
        MediaCenterMain.getDirScanningThread().join();
        assertNull(indexed("/Music/gone.mp3"));
        // The digest stored for a file is the MD5 hex of its contents.
        assertEquals(DigestUtils.md5Hex("song"), indexed("/Music/song.mp3").getDigest());

        // The watch is obtained before the next writes, which the checks below expect to reach the
        // index.
        MediaCenterMain.getDirWatch();
        write(music.resolve("new.mp3"), "new");
        await(() -> indexed("/Music/new.mp3") != null);
        write(music.resolve("new.mp3"), "new, changed");
        await(() -> DigestUtils.md5Hex("new, changed").equals(indexed("/Music/new.mp3").getDigest()));
        Files.delete(music.resolve("song.mp3"));
        await(() -> indexed("/Music/song.mp3") == null);

        // A folder moved in brings its files, and is watched from then on.
        Path trip = Files.createDirectories(TestHosts.HOME.resolve("trip"));
        write(trip.resolve("a.mp3"), "a");
        // trip and a.mp3 are created under the home, outside Music, so a.mp3 can reach the index
        // only through the move.
        Files.move(trip, music.resolve("trip"));
        await(() -> indexed("/Music/trip/a.mp3") != null);
        write(music.resolve("trip").resolve("b.mp3"), "b");
        await(() -> indexed("/Music/trip/b.mp3") != null);

        // A folder removed whole takes its files out of the index, even those whose delete events are lost.
        for (int i = 0; i < 30; i++) {
            write(music.resolve("trip").resolve(i + ".mp3"), "track " + i);
        }
        await(() -> IntStream.range(0, 30).allMatch(i -> indexed("/Music/trip/" + i + ".mp3") != null));
        FileUtil.deleteDirectory(music.resolve("trip").toString());
        // The check also covers a.mp3, written before the move, and not only the 30 tracks.
        await(() -> IntStream.range(0, 30).allMatch(i -> indexed("/Music/trip/" + i + ".mp3") == null)
                && indexed("/Music/trip/a.mp3") == null);
    }
}
