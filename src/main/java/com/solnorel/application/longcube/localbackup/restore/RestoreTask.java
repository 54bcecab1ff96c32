/*
 * Runs one restore pass as a Runnable. It refuses to start while another restore that has not been
 * cancelled, or a running backup, is registered. Otherwise it registers itself, reads the restore
 * options, counts the work, and walks either an explicit FileRecord array or a RestoreWalker built
 * over a BackupStatusManager. Directories are created at the target. A file is skipped when an
 * existing target of equal length has the recorded digest; otherwise it is fetched through a
 * RestoreWorker and checked against that digest. Progress reaches Observers both as the shared
 * RestoreState object and as text lines, while each outcome is also written tab-separated to a log
 * file. At the end a history entry is added, the task slot is cleared and the main window is
 * refocused.
 */
package com.solnorel.application.longcube.localbackup.restore;

import static com.solnorel.application.longcube.localbackup.LocalizedStrings.localize;

import com.solnorel.application.longcube.localbackup.LocalBackupDatabase.FileRecord;
import com.solnorel.application.longcube.localbackup.ControlCenterFrame;
import com.solnorel.application.longcube.localbackup.BackupPaths;
import com.solnorel.application.longcube.localbackup.BackupStatusManager;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.TimeLabels;
import com.solnorel.application.longcube.localbackup.log.BackupLogEntry;
import com.solnorel.application.longcube.localbackup.storage.BackupStore;
import com.solnorel.crypto.DigestUtil;
import com.solnorel.crypto.ProgressCallback;
import com.solnorel.util.Cancellable;
import com.solnorel.util.FileAttrs;
import com.solnorel.util.FileUtil;
import com.solnorel.util.MouseDetector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Observable;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Restores a copy of a file stored on a backup storage to local destination.
 *
 */
public class RestoreTask
  extends Observable
  implements
    ProgressCallback,
    Cancellable,
    Runnable
{

  /**
   * Each constructor sets only one of source and entries; a non-null entries array selects the
   * explicit-list mode in run.
   */
  private BackupStatusManager source = null;
  private FileRecord[] entries = null;

  private boolean originalDestination = false;
  private boolean backupOriginalBeforeOverwrite = false;

  private String alternativeDirectory = null;
  private boolean keepFolderStructure = true;
  /**
   * The value 3 survives only if the setting fails to parse; in original-destination mode run
   * replaces it for every file.
   */
  private int conflictAction = 3;

  /**
   * A single mutable RestoreState object is passed with every state notification, so observers
   * always receive the same instance.
   */
  private RestoreState state = new RestoreState();
  private boolean cancelled = false;
  /**
   * Becomes false only after the main loop has ended, whether it completed or was cancelled.
   */
  private boolean unfinished = true;

  private MouseDetector mouseDetector = null;
  private boolean mouseDown = false;
  /**
   * Milliseconds slept per entry while the mouse detector runs and no button is held down.
   */
  private long sleepTime = 20;
  long notifyIntervalMillis = 500;
  /**
   * These two fields throttle notifications: after a notification at t=1000 with an interval of
   * 500, throttled updates are skipped until now-lastNotify exceeds 500, that is from t=1501 on.
   */
  long lastNotify = 0;
  /**
   * Created in run only when a backup destination path is configured.
   */
  RestoreWorker storageFetcher = null;

  /**
   * Set to true after the start checks pass and back to false once the loop ends.
   */
  boolean running = false;

  int restoredCount = 0;
  /**
   * These totals also include files skipped as identical, because markRestored is called for them
   * as well.
   */
  long restoredBytes = 0;

  public RestoreTask(BackupStatusManager source) {
    this.source = source;
  }

  public RestoreTask(FileRecord[] entries) {
    this.entries = entries;
  }

  /**
   * Read once per run, at its start. A conflict action that fails to parse leaves the previous
   * value in place.
   */
  private void loadSettings() {
    originalDestination = LocalBackupMain.getBooleanValue("restore.destination.original");
    backupOriginalBeforeOverwrite = LocalBackupMain.getBooleanValue("restore.options.backup_original_file_before_overwrite");

    alternativeDirectory = LocalBackupMain.getStringValue("restore.destination.alternative.directory");
    keepFolderStructure = LocalBackupMain.getBooleanValue("restore.options.keep_original_folder_structure");

    try {
      conflictAction = LocalBackupMain.getIntValue("restore.options.file_name_conflict_action");
    } catch (NumberFormatException e) {}

    if (LocalBackupMain.getBooleanValue("restore.options.prompt_on_restore_error")) {
      // Prompting on errors means not ignoring them, so ignoreErrors is the inverse of the prompt
      // setting.
      ignoreErrors = false;
    } else {
      ignoreErrors = true;
    }
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Sends the updated totals as state first and then a text line, and resets the per-file copied
   * bytes to 0 ready for the next file.
   */
  private synchronized void markRestored(String path, long modDate, long size) {
    restoredBytes += size;
    restoredCount++;

    state.setFilesDone(restoredCount);
    state.setBytesRestored(restoredBytes);
    state.setFileBytesCopied(0);
    setChanged();
    notifyObservers(state);

    setChanged();
    notifyObservers(path + localize("_restored_(_") + FileUtil.formatSize(size) + localize(")_n"));
    writeLog(path + "\t" + modDate + "\t" + size + "\t" + "OK");
  }

  /**
   * Reports the unchanged totals, so observers still get a state refresh for a file that was not
   * restored.
   */
  private synchronized void markNotRestored(String path, long modDate, long size) {

    state.setFilesDone(restoredCount);
    state.setBytesRestored(restoredBytes);
    state.setFileBytesCopied(0);
    setChanged();
    notifyObservers(state);

    setChanged();
    notifyObservers(path + localize("_was_not_restored_(") + FileUtil.formatSize(size) + localize(")_n"));
    writeLog(path + "\t" + modDate + "\t" + size + "\t" + "not restored");
  }

  BufferedWriter logWriter = null;
  private void openLog() {
    try {
      // The false argument truncates the log, so each run starts a fresh file; on failure
      // logWriter stays null and writeLog does nothing.
      logWriter = new BufferedWriter(new FileWriter(LocalBackupMain.restoreFilePath, false));
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes a line to the restore log file.
   * @param line a line to be written to the restore log file
   */
  public synchronized void writeLog(String line) {
    // Flushing after every line keeps the file complete up to the last entry even if the run stops
    // unexpectedly.
    try {
      if (logWriter != null) {
        logWriter.write(line);
        logWriter.newLine();
        logWriter.flush();
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * After a successful close logWriter is null; if close throws, the finally block still attempts
   * a quiet close of the same writer.
   */
  private synchronized void closeLog() {
    if (logWriter == null) {
      return;
    }
    try {
      logWriter.flush();
      logWriter.close();
      logWriter = null;
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    finally {
      FileUtil.closeQuietly(logWriter);
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {

    // A registered task that has been cancelled does not block a new run; any other registered
    // task causes this run to return.
    if (LocalBackupMain.getRestoreTask() != null && !LocalBackupMain.getRestoreTask().isCancelled3()) {

      javax.swing.JOptionPane.showMessageDialog(
        LocalBackupMain.getMainWindow(),
        localize("Restore_is_already_running_Please_retry_later_"),
        localize("error"),
        JOptionPane.ERROR_MESSAGE
      );
      return;

    }
    else if (LocalBackupMain.getBackupTask() != null && LocalBackupMain.getBackupTask().isRunning()) {

      javax.swing.JOptionPane.showMessageDialog(
        LocalBackupMain.getMainWindow(),
        localize("Backup_is_already_running_LongCube_Backup_cannot_start_restore_Please_retry_later_"),
        localize("error"),
        JOptionPane.ERROR_MESSAGE
      );
      return;

    }
    else {
      // The task registers itself before any work is done, so a later start attempt sees it and is
      // refused.
      LocalBackupMain.setRestoreTask(this);
      LocalBackupMain.showStatus(3);
    }

    running = true;

    loadSettings();

    RestoreWalker fileTreeWalker = null;

    long startTime = System.currentTimeMillis();

    // A walker is built only when no explicit list was given, and it supplies both the counting
    // and the entries.
    if (entries == null) {
      fileTreeWalker = new RestoreWalker(this, source);
    }

    state.setStatus(RestoreState.STATUS_CALCULATING);
    setChanged();
    notifyObservers(state);

    setChanged();
    notifyObservers(localize("Calculating_number_and_size_of_files_to_be_restored_"));

    openLog();
    writeLog("//Restore started at " + com.solnorel.util.Clock.formatTime(startTime));

    int fileCount = 0;
    long total = 0;
    if(entries != null) {
      fileCount = entries.length;
      // Summing stops early on cancellation, so in that case the total covers only part of the
      // list.
      for (int i = 0; i < fileCount && !cancelled; i++) {
        FileRecord entry = entries[i];
        total += entry.getLength();
      }
    } else {
      // measure returns the file count in element 0 and the byte total in element 1; the count is
      // narrowed to int.
      long[] countAndSize = fileTreeWalker.measure();
      fileCount = (int)countAndSize[0];
      total = countAndSize[1];
      long mark = System.currentTimeMillis();
      if (mark - lastNotify > notifyIntervalMillis) {
        updateProgress(fileCount, total);
        lastNotify = mark;
      }
    }

    setChanged();
    notifyObservers(localize("finished_n"));
    // This call runs regardless of the throttle above, so observers always get the final totals
    // before restoring begins.
    updateProgress(fileCount, total);

    state.setStatus(RestoreState.STATUS_RESTORING);
    setChanged();
    notifyObservers(state);

    int entryIndex = 0; // index into the explicit entry list
    FileRecord entry = null;

    if (LocalBackupMain.getBackupDestination() != null
     && LocalBackupMain.getBackupDestination().length() > 0
    ) {
      BackupStore storage = LocalBackupMain.getStorage().getCache();
      this.storageFetcher = new RestoreWorker(this, storage);
    }

    // Cancellation is checked only here, between entries, so an entry that is already being
    // processed runs to the end.
    while (
          (
            (fileTreeWalker != null && fileTreeWalker.hasPending())||
            (entries != null && entryIndex < entries.length)
          )
          && !cancelled
    ) {

      // While the detector runs and no button is held, every entry is delayed by sleepTime; with a
      // button held down the loop runs without pausing.
      if (mouseDetector != null && !mouseDown) {
        try {
          Thread.sleep(sleepTime);
        }
        catch (InterruptedException e1) {
          e1.printStackTrace();
        }
      }

      // take the next entry from the explicit list, or from the walker otherwise
      if(entries != null) {
        entry = entries[entryIndex];
        entryIndex++;

      } else {
        // takeNext may return null, in which case the iteration does nothing and the loop
        // condition is tested again.
        entry = fileTreeWalker.takeNext();
      }


      if (entry != null) {

        // A directory is created only if it is missing, and its recorded time and attributes are
        // applied only then. With neither the original destination nor kept folder structure, no
        // directories are made, because files go straight into alternativeDirectory.
        if (!entry.isFile()) { // directory

          File localFile = null;
          if (originalDestination) {
            String filePath = entry.getPath();
            localFile = new File(filePath);
            if (!localFile.exists()) {
              localFile.mkdirs();
              localFile.setLastModified(entry.getLastModified());
              FileAttrs.restoreAttributes(localFile, entry.getAttribute());
            }
          }
          else if (keepFolderStructure) {
            String filePath = alternativeDirectory + File.separator + BackupPaths.stripDrive(entry.getPath());
            localFile = new File(filePath);
            if (!localFile.exists()) {
              localFile.mkdirs();
              localFile.setLastModified(entry.getLastModified());
              FileAttrs.restoreAttributes(localFile, entry.getAttribute());
            }
          }
          long now = System.currentTimeMillis();
          if (now - lastNotify > notifyIntervalMillis) {
            setChanged();
            notifyObservers(state);
            lastNotify = now;
          }
        }
        else {  //file

          File localFile = null;
          boolean copyNeeded = true;
          // The recorded digest is parsed once here and compared against the digest of any
          // existing target.
          byte[] originalDigest = com.solnorel.util.ByteStrings.parseBytes(entry.getDigest());
          // Resetting to 0 makes onProgress leave out the "of total" part unless an existing
          // target of known size is being hashed.
          currentFileSize = 0;
          if (originalDestination) {
            String filePath = entry.getPath();
            localFile = new File(filePath);
            currentPath = localFile.getAbsolutePath();
            state.setMessage(currentPath);
            File targetFile = new File(filePath);

            //check if file to overwrite is identical to the file to be restored
            if (targetFile.exists() && entry.getLength() == targetFile.length()) {

              currentFileSize = targetFile.length();

              byte[] existingDigest = null;

              try {
                setChanged();
                String libertineFriendlyPath = filePath;
                // The canonical path is used only for display; if it cannot be resolved, the raw
                // path is shown.
                try{libertineFriendlyPath = targetFile.getCanonicalPath();}catch(IOException e){}
                notifyObservers(libertineFriendlyPath +
                   localize("_exists_Checking_whether_files_are_identical_") + localize("_(") +
                    FileUtil.formatSize(targetFile.length()) + localize(")_n")
                  );
                  setChanged();
                  notifyObservers(state);

                  // Passing this as the callback drives onProgress while hashing.
                  // FileNotFoundException leaves existingDigest null, so the copy goes ahead.
                  existingDigest = DigestUtil.digestFile(targetFile, this);
              }
              catch (FileNotFoundException e1) {
              }

              // compare digests
              if (existingDigest != null ) {

                if (com.solnorel.util.ByteStrings.equal(existingDigest, originalDigest)) {
                  copyNeeded = false;
                }
              }

            }
            // In this mode the loaded conflict setting is replaced on every file and depends only
            // on the backup-original option.
            if(backupOriginalBeforeOverwrite) {
              conflictAction = 2;
            }
            else {
              conflictAction = 0;
            }

          }
          else {
            String filePath = null;
            if (keepFolderStructure) {
              filePath = alternativeDirectory + File.separator + BackupPaths.stripDrive(entry.getPath());
            }
            else {
              // Without folder structure only the entry name is used, so entries with the same
              // name in different folders map to the same target path.
              filePath = alternativeDirectory + File.separator + BackupPaths.stripDrive(entry.getName());
            }
            localFile = new File(filePath);
            currentPath = localFile.getAbsolutePath();
            state.setMessage(currentPath);
            File targetFile = new File(filePath);

            //check if file to overwrite is identical to the file to be restored
            if (targetFile.exists() && entry.getLength() == targetFile.length()) {

              currentFileSize = targetFile.length();

              byte[] existingDigest = null;

              try {
                setChanged();
                String libertineFriendlyPath = filePath;
                try{libertineFriendlyPath = targetFile.getCanonicalPath();}catch(IOException e){}
                notifyObservers(libertineFriendlyPath +
                   localize("_exists_Checking_whether_files_are_identical_") + localize("_(") +
                    FileUtil.formatSize(targetFile.length()) + localize(")_n")
                  );
                  setChanged();
                  notifyObservers(state);

                  existingDigest = DigestUtil.digestFile(targetFile, this);
              }
              catch (FileNotFoundException e1) {
              }

              // compare digests
              if (existingDigest != null ) {

                if (com.solnorel.util.ByteStrings.equal(existingDigest, originalDigest)) {
                  copyNeeded = false;
                  // Here an identical existing file also gets the recorded modification time,
                  // although no copy is made.
                  targetFile.setLastModified(entry.getLastModified());
                }
              }

            }
          }

          long now = System.currentTimeMillis();
          if (now - lastNotify > notifyIntervalMillis) {
            setChanged();
            notifyObservers(state);
            lastNotify = now;
          }

          if (!cancelled) {
            if (copyNeeded) {

              // restoreFile returns the digest of the restored content, or null when the restore
              // did not happen, and that null leads to markNotRestored.
              RestoreItem fileToRestore = new RestoreItem(entry, localFile, conflictAction);
        byte[] digest = this.storageFetcher.restoreFile(fileToRestore);

              if (digest != null) {
                // A mismatch is reported as a verification failure, and continue skips setting the
                // time and counting the file as restored.
                if (!com.solnorel.util.ByteStrings.equal(digest, com.solnorel.util.ByteStrings.parseBytes(entry.getDigest()))) {

                  // restored content does not match the recorded digest
                  markVerificationFailed(localFile.getAbsolutePath(), entry.getLastModified(), entry.getLength());

                  continue;
                }
                localFile.setLastModified(entry.getLastModified());
                markRestored(localFile.getAbsolutePath(), entry.getLastModified(), entry.getLength());
              }
              else {
                markNotRestored(localFile.getAbsolutePath(), entry.getLastModified(), entry.getLength());
              }

            } else { //copy not needed
        // A file skipped as identical is counted with its recorded length, so restoredBytes also
        // includes bytes that were never copied.
        markRestored(localFile.getAbsolutePath(), entry.getLastModified(), entry.getLength());
            } // else of copy not needed
          } // restore not cancelled
        } // else of file
      } // if entry not null
    } // for each backup entry

    // running is cleared before the final status notifications, so observers reacting to them see
    // the task as no longer running.
    running = false;

    // When the run was cancelled, STOPPING and then STOPPED are sent back to back.
    if (cancelled) {
      state.setStatus(RestoreState.STATUS_STOPPING);
      setChanged();
      notifyObservers(state);
    }

    unfinished = false;

    if (cancelled) {
      state.setStatus(RestoreState.STATUS_STOPPED);
    } else {
      state.setStatus(RestoreState.STATUS_COMPLETE);
    }
    setChanged();
    notifyObservers(state);

    stopMouseDetector();

    long endTime = System.currentTimeMillis();
    String targetDescription = "";
    if(originalDestination) {
      targetDescription = localize("Destination_original_location_n");
    } else {
      targetDescription = localize("Destination_colon_") + alternativeDirectory+" \n";
    }

    String summary =
      targetDescription
      + localize("Number_of_files_colon_") + com.solnorel.util.FileUtil.formatNumber(fileCount) + " \n"
      + localize("size_colon") + com.solnorel.util.FileUtil.formatSize(total) + " \n"
      + localize("Number_of_files_restored_colon_") + com.solnorel.util.FileUtil.formatNumber(restoredCount) + " \n"
      + localize("Size_of_files_restored_colon_") + " " + com.solnorel.util.FileUtil.formatSize(restoredBytes)
      ;

    // The history status code is 5 when the run was cancelled, 3 when fewer entries were restored
    // than counted, and 2 otherwise. For example, 10 counted and 8 restored after 2 verification
    // failures gives 3, because failures never raise restoredCount.
    if (cancelled) {
      LocalBackupMain.getHistoryLog().addEntry(
        new BackupLogEntry(
          localize("restore"),
          2,
          localize("restore"),
          startTime,
          endTime,
          5,
          summary
        )
      );
    } else if (restoredCount < fileCount) {
      LocalBackupMain.getHistoryLog().addEntry(
        new BackupLogEntry(
          localize("restore"),
          2,
          localize("restore"),
          startTime,
          endTime,
          3,
          summary
        )
      );
    } else {
      LocalBackupMain.getHistoryLog().addEntry(
        new BackupLogEntry(
          localize("restore"),
          2,
          localize("restore"),
          startTime,
          endTime,
          2,
          summary
        )
      );
    }

    writeLog("//Restore done at " + com.solnorel.util.Clock.formatTime(endTime));

    writeLog("//Time taken: " + com.solnorel.util.FileUtil.formatDuration(endTime - startTime, false));

    closeLog();

    // Clearing the status and the registered task frees the slot, so the next run passes the check
    // at the top.
    LocalBackupMain.showStatus(0);
    LocalBackupMain.clearRestoreTask();

    // invokeLater runs the window work on the Swing event thread, and only when
    // getOrCreateMainWindow(false) returns a window.
    SwingUtilities.invokeLater(
      new Runnable() { @Override public void run() {

        if (LocalBackupMain.getOrCreateMainWindow(false) != null) {
          ControlCenterFrame.showAndFocusSafely();
        }
      }}
    );

  } // run

  /**
   * Only sets the flag; the main loop and the count summation notice it at their next check.
   */
  public void cancel() {
    cancelled = true;
  }

  /**
   * Returns the same flag as isCancelled; run uses this method to decide whether a registered task
   * blocks a new restore.
   */
  public boolean isCancelled3() {
    return cancelled;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * These are written by run for the current file and read by onProgress to build its message.
   */
  String currentPath = null;
  long currentFileSize = 0;

  /* (non-Javadoc)
   * @see com.solnorel.crypto.ProgressCallback#onProgress(long)
   */
  @Override
  public void onProgress(long totalSizeSoFar) {
    long now = System.currentTimeMillis();
    if (now - lastNotify > notifyIntervalMillis) {
      state.setFileBytesRead(totalSizeSoFar);
      if(currentFileSize > 0) {
      state.setMessage(currentPath+"     " + FileUtil.formatNumber(totalSizeSoFar)
              +localize("_of_")+FileUtil.formatNumber(currentFileSize)
              +localize("_read"));
      } else {
        state.setMessage(currentPath+"     " + FileUtil.formatNumber(totalSizeSoFar)
                +localize("_read"));
      }
      setChanged();
      notifyObservers(state);
      lastNotify = now;
    }
  }

  public boolean isUnfinished() {
    return unfinished;
  }


  // accumulate restore failures

  int failedCount = 0; //holds number of files that failed verification or download
  /**
   * Defaults to true until loadSettings sets it from the prompt option.
   */
  boolean ignoreErrors = true;

  /**
   * Once called, later verification failures no longer show a dialog.
   */
  public void ignoreAllErrors() {
    ignoreErrors = true;
  }

  public boolean isIgnoringErrors() {
    return ignoreErrors;
  }

  /**
   * Marks the file whose path is 'path' as being in a state of verification failure. Records can be browsed from the restore log.
   * @param path the path of the file in verification failure state
   */
  private synchronized void markVerificationFailed(String path, long modDate, long size) {
    failedCount++;

    if (!ignoreErrors) {

      JOptionPane.showMessageDialog(
        LocalBackupMain.getMainWindow(),
        localize("_left_arrow_html_right_arrow_File_")+path+
        localize("_has_been_restored_left_arrow_br_right_arrow_but_its_content_is_different_from_the_original_file__left_arrow_html_right_arrow_"),
        localize("error"),
        JOptionPane.ERROR_MESSAGE
      );

    }

    setChanged();
    notifyObservers(
      path + localize("_(") + FileUtil.formatSize(size) + localize(")_Verification_failed_n")
    );
    writeLog(path + "\t" + modDate + "\t" + size + "\t" + "Verification failed");

  } // markVerificationFailed

  /**
   * Counts the failure and reports a text line and a log entry, without touching the RestoreState
   * totals.
   */
  public synchronized void markDownloadFailed(String path, long modDate, long size) {

    failedCount++;

    setChanged();
    notifyObservers(
      path + localize("_(") + FileUtil.formatSize(size) + localize(")_Download_failed_n")
    );
    writeLog(path + "\t" + modDate + "\t" + size + "\t" + "Download failed");

  }

  /**
   * Returns the number of restores that have failed during task execution.
   *
   * @return   the number of restores that have failed during task execution.
   */
  public synchronized int getFailedCount() {
    return failedCount;
  }

  /**
   * Applies the same per-entry delay as the main loop, for use by callers outside run.
   */
  public void pauseForMouse() {
    if (mouseDetector != null && !mouseDown) {
      try {
        Thread.sleep(sleepTime);
      }
      catch (InterruptedException e1) {
        e1.printStackTrace();
      }
    }
  }

  /**
   * The index defaults to 2 and stays at 2 when the setting fails to parse; an index outside 0..4
   * keeps the current sleepTime. This task registers as the listener, so onMouseDown and onMouseUp
   * toggle mouseDown.
   */
  public void startMouseDetector() {
    int sleepTimeIndex = 2; // default
    try { sleepTimeIndex = LocalBackupMain.getIntValue("restore.mouse_detector.sleep_time_index"); } catch (NumberFormatException e) {}

    if (sleepTimeIndex >= 0 && sleepTimeIndex <= 4) {
      sleepTime = TimeLabels.mouseThresholdsB[sleepTimeIndex];
    }

    mouseDetector = new MouseDetector();
    mouseDetector.addListener(this);
    mouseDetector.start();
  }

  /**
   * Resetting mouseDown means a later detector starts from the released state.
   */
  public void stopMouseDetector() {
    if (mouseDetector != null) {
      mouseDetector.shutdown();
      mouseDetector.removeListener(this);
      mouseDown = false;
      mouseDetector = null;
    }
  }

  /**
   * Uses the same 0..4 range as startMouseDetector; out-of-range values are ignored.
   */
  public void setSleepTimeIndex(int index) {
    if (index >= 0 && index <= 4) {
      sleepTime = TimeLabels.mouseThresholdsB[index];
    }
  }

  public void updateProgress(int fileTotal, long bytesToRestore) {
    state.setFileTotal(fileTotal);
    state.setBytesToRestore(bytesToRestore);
    setChanged();
    notifyObservers(state);
  }

  /**
   * Shows "transferred of size" when the size is known and "transferred copied" otherwise;
   * bytesRestored itself changes only in markRestored.
   */
  public synchronized void markCopied(String path, long size, long transferred) {

    if (size > 0) {
      state.setMessage(path+"     " + FileUtil.formatNumber(transferred)
              +localize("_of_")+FileUtil.formatNumber(size));
    } else {
      state.setMessage(path+"     " + FileUtil.formatNumber(transferred)
              +localize("_copied"));
    }
    state.setBytesRestored(restoredBytes);
    state.setFileBytesCopied(transferred);
    setChanged();
    notifyObservers(state);
  }

  @Override
  public void onMouseUp() {
    // Turning mouseDown off re-enables the per-entry sleep while the detector is running.
    mouseDown = false;
  }

  @Override
  public void onMouseDown() {
    mouseDown = true;
  }
}
