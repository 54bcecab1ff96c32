/*
 * Keeps the media center's file table in step with the data directory, and copies file contents
 * into and out of that directory. A scan first drops table entries and thumbnails of files that no
 * longer exist. It then records each new or changed file whose digest and size pair the MD5 store
 * has not yet seen. An upload is streamed to a temporary ".longcube.td" file, renamed to a free
 * name under a folder chosen by FileAttrs and a date directory from the creation time, and then
 * recorded. The table holds paths relative to the data directory: getRelativeFilePath strips that
 * prefix, and readers prepend it again.
 */
package com.solnorel.application.longcube.mediacenter.datastore.file;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.crypto.DigestUtil;
import com.solnorel.util.Clock;
import com.solnorel.util.FileAttrs;
import com.solnorel.util.FileIterator;
import com.solnorel.util.FileUtil;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one FileTable for its lifetime, and every catalog read and write below goes through it.
 */
public class FileStore {
    
    private Logger logger = LogManager.getLogger(this);
    private FileTable fileTable = null;
    
    public FileStore() {
        fileTable = new FileTable();
    }
    
    /**
     * Deleted files are purged before the walk, so the entries they leave behind are gone before
     * new ones are added. Every other file is passed on with delayProcess true.
     */
    public void rescanDirectory(String directoryPath) {
        checkDeletedFiles();        
        long startTime = System.currentTimeMillis();
        FileIterator fileIterator = new FileIterator(directoryPath);
        long totalFileSize = 0;
        long totalNumberOfFiles = 0;
        while (fileIterator.hasNext()) {
            File file = fileIterator.next();
            // Skips the temporary files that saveFile writes while an upload is in progress, so
            // partial content is never indexed.
            if (!file.getName().endsWith(".longcube.td")) {
                totalNumberOfFiles++;
                saveFileIfAddedOrModified(file, true);
            }
        }
        long totalTime = System.currentTimeMillis() - startTime;
        // Figures are printed only when at least one millisecond has passed, which also keeps the
        // divisions below from dividing by zero.
        if (totalTime > 0) {
            System.out.println("Total time: " + totalTime + " milliseconds");
            System.out.println("Number of files: " + totalNumberOfFiles);
            // Multiplying before dividing keeps short runs from rounding to zero: 3 files in 400
            // ms gives 3000 / 400 = 7 files/sec rather than 0.
            System.out.println("Speed: " + (totalNumberOfFiles * 1000) / totalTime + " files/sec");
            System.out.println("Speed: " + FileUtil.formatSize((totalFileSize * 1000) / totalTime) + "/sec");
        }
    }
    
    /**
     * Removes the entries of files that no longer exist from the file table,
     * together with their thumbnails.
     */
    public void checkDeletedFiles() {
        try {
            // The table is dumped to file_table.txt and deletions are made while reading that
            // dump, so entries removed inside the loop do not change which lines are visited.
            String fileListName = AppConfig.getMediaCenterDir() + File.separator + "file_table.txt";
            fileTable.writeFileList(fileListName);
            final File fileList = new File(fileListName);
            BufferedReader bfr = new BufferedReader(new FileReader(fileList));
            String line;
            while (true) {
                try {
                    line = bfr.readLine();
                    if (line == null) break;
                    // A line with any other number of fields is skipped, for example a path that
                    // itself contains '|'.
                    String[] fields = line.split("\\|"); // relative file path, thumbnail key.
                    if (fields.length != 2) continue;
                    // The data directory and the relative path are joined by plain concatenation,
                    // the reverse of the prefix stripping in getRelativeFilePath.
                    String filePath = MediaCenterMain.getMediaCenterDataDirectory() + fields[0];

                    File file = new File(filePath);
                    if (!file.exists()) {
                        fileTable.deleteFileWithRelativePath(fields[0]);
                        MediaCenterMain.getThumbnailStore().deleteThumbnail(fields[1]);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace(); // Prevent the loop stopped.
                }
            }
            try {
                bfr.close();
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(FileStore.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Removes the dump once it has been read, so the next call starts from a fresh one.
            fileList.delete();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(FileStore.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Example: with data directory "/data", "/data/Photos/a.jpg" gives "/Photos/a.jpg". A path
     * that does not start with the data directory is returned unchanged.
     */
    private String getRelativeFilePath(String filePath) {
        String dataDir = MediaCenterMain.getMediaCenterDataDirectory();
        String relativeFilePath = null;
        if (filePath.startsWith(dataDir)) {
            relativeFilePath = filePath.substring(dataDir.length());
        } else {
            relativeFilePath = filePath;
        }
        return relativeFilePath;
    }    
    
    /**
     * Only the table entry is removed here. Unlike checkDeletedFiles, the thumbnail is not
     * deleted.
     */
    public void fileDeleted(String filePath) {
        String relativeFilePath = this.getRelativeFilePath(filePath);
        fileTable.deleteFileWithRelativePath(relativeFilePath);
    }
    
    /**
     * Size, modification time and type are compared before any hashing, so the digest is computed
     * only for files that the table reports as new or changed. If the digest and size pair is new,
     * it goes into both the table and the MD5 store. If the content is already known, the file is
     * added only to the table, and only when delayProcess is true.
     */
    public void saveFileIfAddedOrModified(File file, boolean delayProcess) {
        if (!file.isFile()) return;
        String id = UUID.randomUUID().toString();
        String relativeFilePath = getRelativeFilePath(file.getAbsolutePath());
        String name = file.getName();
        long length = file.length();
        long creationDate = file.lastModified();
        long lastModifiedDate = file.lastModified();
        String fileType = FileAttrs.getFileType(name);
        
        // A false result ends the call before the file is read, so unchanged files are not hashed
        // again on every scan.
        if (!fileTable.fileNotExistOrChanged(relativeFilePath, length, lastModifiedDate, fileType)) return;
        
        String digest = null;
        try {
            // If md5HexOfFile throws FileNotFoundException, digest stays null. It is still passed
            // to fileExists, and the null check below then ends the call.
            digest = DigestUtil.md5HexOfFile(file, null);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        
        if (fileTable.fileExists(relativeFilePath, digest, length)) return;
        if (digest == null) return;
        
        // Check whether a file with the same content is already known.
        MD5Store md5Store = MediaCenterMain.getMD5Store();
        // Content is keyed by digest and length together, so equal digests with different lengths
        // count as different content.
        if (!md5Store.md5Exists(digest, length)) {
            fileTable.putFile(id, name, relativeFilePath, digest, length, creationDate, lastModifiedDate, fileType, 0);
            // Files found by a scan are recorded with source device 0.
            md5Store.putMD5(digest, length, 0);
        } else if (delayProcess) {
            // Need to add it to the file table, otherwise, this file will be processed every time.
            fileTable.putFile(id, name, relativeFilePath, digest, length, creationDate, lastModifiedDate, fileType, 0);
        }
    }
    
    public FileObject[] getFiles() {
        return fileTable.getFiles();
    }
    
    public FileObject getFileWithRelativePath(String relativeFilePath) {
        return fileTable.getFileWithRelativePath(relativeFilePath);
    }
    
    public int getNumberOfFiles(boolean searchAllFields, List<String> searchFieldList) {
        return fileTable.getNumberOfFiles(searchAllFields, searchFieldList);
    }
    
    public FileObject[] getFiles(int offset, int limit, String sortField, String query, boolean searchAllFields, List<String> searchFieldList) {
        return fileTable.getFiles(offset, limit, sortField, query, searchAllFields, searchFieldList);
    }
    
    /**
     * URL-decodes the name, keeping the raw name if decoding fails, and creates the target
     * directory as a side effect. The file itself is never created, so the returned path stays
     * free only until something is written there.
     */
    public String getFilePath(String name, long creationDate) {
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logger.error("UTF-8 decode failed.");
        }
        // Every ".." is removed before the name is joined to the directory; for example,
        // "../../x.jpg" becomes "//x.jpg".
        name = name.replace("..", "");        
        
        // Create directory if necessary.
        String shortName = FileAttrs.getFolderName(name);
        String fileDirectory = File.separator + shortName + File.separator + Clock.formatDateDir(creationDate);
        String fileDirectoryPath = MediaCenterMain.getMediaCenterDataDirectory() + fileDirectory;
        File directory = new File(fileDirectoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        
        String newFilePath = fileDirectory + File.separator + name;
        String absFilePath = MediaCenterMain.getMediaCenterDataDirectory() + newFilePath;
        File file = new File(absFilePath);
        int i = 1;
        // Tries FileAttrs.getNumberedName with 1, 2, 3 and so on until no file exists at the
        // candidate path.
        while (file.exists()) {
            newFilePath = fileDirectory + File.separator + FileAttrs.getNumberedName(name, i);
            absFilePath = MediaCenterMain.getMediaCenterDataDirectory() + newFilePath;
            file = new File(absFilePath);
            i++;
        }
        return absFilePath;
    }
    
    /**
     * Returns false before touching the disk when name or digest is null or empty. Otherwise the
     * content is written to a temporary file, the temporary file is renamed to a free name, its
     * times are set, and an entry is added to the table. The stored type comes from
     * FileAttrs.getFileType of the final name.
     */
    public boolean saveFile(InputStream in, String name, String digest, long length, long creationDate, long lastModifiedDate, int fileType, long sourceDeviceID) {
        boolean result = false;
        
        if (Strings.isNullOrEmpty(name) || Strings.isNullOrEmpty(digest)) {
            return result;
        }
        
        // Write to a temporary file first.
        File tempFile = new File(getFilePath(name, creationDate) + "_" + Math.random() + "_" + length + ".longcube.td");
        
        try (FileOutputStream out = new FileOutputStream(tempFile)) {
            // The caller's stream is closed here on every path, because it is a resource of this
            // try.
            try (InputStream input = in) {
                byte[] buffer = new byte[64*1024];
                int readCount = input.read(buffer);
                while (readCount != -1) {
                    out.write(buffer, 0, readCount);
                    readCount = input.read(buffer);
                }
            }
        } catch (SecurityException ex) {
            logger.error("Access denied.");
            logger.error(Throwables.getStackTraceAsString(ex));
            deleteFile(tempFile);
            return false;
        } catch (IOException ex) {
            logger.error(Throwables.getStackTraceAsString(ex));
            deleteFile(tempFile);
            return false;
        }

        // A free name is chosen again after writing. The temporary file's own name never collides
        // with the candidates.
        File file = new File(getFilePath(name, creationDate));

        boolean renamed = renameFile(tempFile, file);
        if (renamed) {
            String newName = (file).getName();
            String newRelativeFilePath = getRelativeFilePath(file.getAbsolutePath());
            // Times are set after the rename, so the stored file carries the given dates. The
            // modification time is passed first and the creation time second.
            setFileTimes(file, new Date(lastModifiedDate), new Date(creationDate));
            String newType = FileAttrs.getFileType(newName);
            String id = UUID.randomUUID().toString();
            // The recorded name and path are those of the renamed file, which may carry a number
            // from getNumberedName.
            fileTable.putFile(id, newName, newRelativeFilePath, digest, length, creationDate, 
                    lastModifiedDate, newType, sourceDeviceID);
            result = true;
        } else {
            deleteFile(tempFile);
            System.err.println("Failed to rename file: " + name);
            logger.error("Failed to rename file: " + name);
        }
        return result;
    }
    
    /**
     * Sets the three basic timestamps in one call, with the access time set to now. A failure is
     * only logged, and the file keeps the times it already had.
     */
    public void setFileTimes(File file, Date modificationDate, Date creationDate) {
        BasicFileAttributeView attrsView = Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class);
        FileTime lastModifiedTime = FileTime.fromMillis(modificationDate.getTime());
        FileTime lastAccessTime = FileTime.fromMillis(System.currentTimeMillis());
        FileTime creationTime = FileTime.fromMillis(creationDate.getTime());
        try {
            attrsView.setTimes(lastModifiedTime, lastAccessTime, creationTime);
        } catch (IOException ex) {
            logger.error(Throwables.getStackTraceAsString(ex));
        }
    }
    
    /**
     * When immediate deletion fails, the file is instead scheduled for removal when the JVM exits.
     */
    private void deleteFile(File file) {
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }
    
    /**
     * renameTo signals failure by returning false. That result and the two caught exceptions all
     * give false.
     */
    private boolean renameFile(File src, File dest) {
        boolean isSuccess = true;
        try {
            isSuccess = src.renameTo(dest);
        } catch (SecurityException ex) {
            logger.error("Access denied.");
            logger.error(Throwables.getStackTraceAsString(ex));
            return false;
        } catch (NullPointerException ex) {
            logger.error(Throwables.getStackTraceAsString(ex));
            return false;
        }
        return isSuccess;
    }    
    
    /**
     * Returns true only after the whole stored file has been copied to out in 64 KiB chunks and
     * out has been closed. When the table has no entry for the ID, or the file is gone, out is
     * closed and false is returned.
     */
    public boolean downloadFile(OutputStream out, String fileID) {
        boolean operationSuccess = false;
        FileObject fileObj = fileTable.getFileWithID(fileID);
        if (fileObj == null) {
            try {
                out.close();
                return false;
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(FileStore.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        String fullPath = MediaCenterMain.getMediaCenterDataDirectory() + fileObj.getRelativeFilePath();
        File file = new File(fullPath);
        if (!file.exists()) {
            try {
                out.close();
                return false;
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(FileStore.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // On a read or write error, out is not closed here and false is returned.
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64*1024];
            int readCount = in.read(buffer);
            while (readCount != -1) {
                out.write(buffer, 0, readCount);
                readCount = in.read(buffer);
            }
            out.close();
            operationSuccess = true;
        } catch (FileNotFoundException ex) {
            java.util.logging.Logger.getLogger(FileStore.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(FileStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return operationSuccess;
    }
    
    /**
     * Falls back to a default image when the ID has no entry, when no thumbnail path is known, or
     * when the thumbnail file is missing. Any Throwable during the copy gives false.
     */
    public boolean downloadThumbnail(OutputStream out, String fileID) {
        boolean operationSuccess = false;
        FileObject fileObj = fileTable.getFileWithID(fileID);
        InputStream in = null;
        if (fileObj != null) {
            // A null path from getThumbnailPath leads to the default image below.
            String thumbnailRelativePath = MediaCenterMain.getThumbnailStore()
                    .getThumbnailPath(fileObj.getFullFilePath(), fileObj.getDigest(), 256);
            if (thumbnailRelativePath != null) {
                String thumbnailFullPath = 
                        MediaCenterMain.getMediaCenterThumbnailDirectory() + File.separator + thumbnailRelativePath;
                File file = new File(thumbnailFullPath);
                if (file.exists()) {
                    try {
                        in = new FileInputStream(file);
                    } catch (FileNotFoundException ex) {
                        java.util.logging.Logger.getLogger(FileStore.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
        try {
            if (in == null) {
                // Type "1" gets the default photo image, "2" the default video image, and anything
                // else or a missing entry gets the default file image.
                if (fileObj == null) {
                    in = ThumbnailStore.getDefaultFileThumbnailStream();
                } else if (fileObj.getType().equals("1")) {
                    in = ThumbnailStore.getDefaultPhotoThumbnailStream();
                } else if (fileObj.getType().equals("2")) {
                    in = ThumbnailStore.getDefaultVideoThumbnailStream();
                } else {
                    in = ThumbnailStore.getDefaultFileThumbnailStream();
                }
            }
            
            byte[] buffer = new byte[64*1024];
            int readCount = in.read(buffer);
            while (readCount != -1) {
                out.write(buffer, 0, readCount);
                readCount = in.read(buffer);
            }
            in.close();
            out.close();
            operationSuccess = true;
        } catch (FileNotFoundException ex) {
            java.util.logging.Logger.getLogger(FileStore.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(FileStore.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Throwable ex) {
            // Any other failure is reported as an unsuccessful download.
        } finally {
            // Runs even after the explicit close above, and also when copying failed partway.
            FileUtil.closeQuietly(in);
        }
        return operationSuccess;
    }
}
