package com.solnorel.application.longcube.mediacenter.datastore.file;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Watches the LongCube folder and its subfolders, so that the file index and the thumbnails follow
 * the files that are added, changed or removed while the Media Center runs.
 */
public class DirWatch {

    // A file is taken in once no event came for it this long, so that one still being written is read whole.
    private static final long SETTLE_TIME = 1000;

    /**
     * Created in the constructor; if that fails it stays null and no watching thread starts.
     */
    private WatchService watchService;
    /**
     * Maps each key to the folder it watches, since event names are relative to that folder.
     */
    private final Map<WatchKey, Path> keys = new HashMap<WatchKey, Path>();
    /**
     * Time of the last event per file; used only by the watching thread once it runs.
     */
    private final Map<Path, Long> changedFiles = new HashMap<Path, Long>();

    public DirWatch() {
        try {
            watchService = FileSystems.getDefault().newWatchService();
            // Files already there at start are not queued; only later events bring them in.
            register(Paths.get(MediaCenterMain.getMediaCenterDataDirectory()), false);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                processEvents();
            }
        };
        thread.setName("Directory watching thread");
        // A daemon thread, so watching never keeps the program from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Watches the directory and every directory below it; with addFiles, the files found there are
     * indexed too (a folder moved or copied in brings its files without an event for each).
     */
    private void register(Path start, final boolean addFiles) throws IOException {
        Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                WatchKey key = dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
                keys.put(key, dir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (addFiles) {
                    changedFiles.put(file, System.currentTimeMillis());
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void fileAddedOrModified(File file) {
        // Files ending in .longcube.td are neither indexed nor given a thumbnail.
        if (file.getName().endsWith(".longcube.td")) return;
        MediaCenterMain.getFileStore().saveFileIfAddedOrModified(file, true);
        MediaCenterMain.getThumbnailStore().generateThumbnail(file);
    }

    private void processEvents() {
        while (true) {
            WatchKey key;
            try {
                // The timeout also wakes the loop when no events come, so settled files are
                // handled about once a second.
                key = watchService.poll(SETTLE_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                return;
            }

            if (key != null) {
                Path dir = keys.get(key);
                for (WatchEvent<?> event : key.pollEvents()) {
                    try {
                        if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                            // Events were lost: compare the whole folder with the index.
                            register(Paths.get(MediaCenterMain.getMediaCenterDataDirectory()), false);
                            MediaCenterMain.getFileStore().rescanDirectory(MediaCenterMain.getMediaCenterDataDirectory());
                            continue;
                        }

                        Path path = dir.resolve((Path) event.context());
                        if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                            changedFiles.remove(path);
                            MediaCenterMain.getFileStore().fileDeleted(path.toFile().getAbsolutePath());
                            // The deleted path was a watched folder.
                            if (keys.containsValue(path)) {
                                // A folder was removed: drop the files that were in it.
                                MediaCenterMain.getFileStore().checkDeletedFiles();
                            }
                        } else if (Files.isDirectory(path)) {
                            // Only a new folder is registered and its files queued; changes to a
                            // folder itself are ignored.
                            if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                                register(path, true);
                            }
                        } else {
                            // Each event restarts the wait: events at 0 ms and 700 ms mean the
                            // file is taken in no sooner than 1700 ms.
                            changedFiles.put(path, System.currentTimeMillis());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace(); // Keep watching.
                    }
                }

                // Without a reset the key reports no further events.
                if (!key.reset()) {
                    // The folder itself is gone, and the events for its files may be too: drop its files.
                    keys.remove(key);
                    MediaCenterMain.getFileStore().checkDeletedFiles();
                }
            }

            long now = System.currentTimeMillis();
            Iterator<Map.Entry<Path, Long>> iterator = changedFiles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Path, Long> changedFile = iterator.next();
                if (now - changedFile.getValue() >= SETTLE_TIME) {
                    // Removed before handling, so a file that fails is not retried each round.
                    iterator.remove();
                    try {
                        fileAddedOrModified(changedFile.getKey().toFile());
                    } catch (Exception ex) {
                        ex.printStackTrace(); // Keep watching.
                    }
                }
            }
        }
    }
}
