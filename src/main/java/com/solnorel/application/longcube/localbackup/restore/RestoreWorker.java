/*
 * Restores single backup records to disk. restoreFile resolves a clash with an existing
 * destination according to the item's mode, passes the storage and the chosen file to
 * entry.readContent, copies the saved attributes onto the file and returns the array readContent
 * gave. Failures never propagate: the listed crypto, backup and argument errors ask the user
 * whether to continue, and any other exception offers Skip, Skip All or Stop unless the
 * RestoreTask is already ignoring errors; every failure returns null. The shared RestoreTask
 * carries cancellation and the ignore-errors choice across calls.
 */
package com.solnorel.application.longcube.localbackup.restore;

import com.solnorel.application.longcube.localbackup.BackupException2;
import com.solnorel.application.longcube.localbackup.BackupPaths;
import com.solnorel.application.longcube.localbackup.ControlCenterFrame;
import com.solnorel.application.longcube.localbackup.LocalBackupDatabase.FileRecord;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.localbackup.storage.BackupStore;
import com.solnorel.util.FileAttrs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class RestoreWorker extends Thread {
	/**
	 * Shared restore task, cancelled through it when the user chooses to stop and asked whether
	 * errors are being ignored.
	 */
	private RestoreTask control = null;
	private BackupStore storage = null;
	private boolean cancelled = false;

	public RestoreWorker(RestoreTask control, BackupStore storage) {
		this.control = control;
		this.storage = storage;
	}

	/**
	 * Returns null when the file is skipped, renaming fails, an error occurs or the task was
	 * cancelled, so null alone does not tell these cases apart.
	 */
	public byte[] restoreFile(RestoreItem item) {
		FileRecord entry = null;
		File dest = null;
		String destPath = null;
		int mode;
		byte[] data = null;

		try {
			try {
				entry = item.getEntry();
				dest = item.getFile();
				mode = item.getMode();

				// The mode matters only when the destination exists; mode 0, or any value other
				// than 1, 2 or 3, passes dest unchanged to readContent.
				if (dest.exists()) {
					destPath = dest.getAbsolutePath();
					if (mode != 0) {
						// Mode 1 leaves the existing file alone and restores nothing.
						if (mode == 1) {
							return null;
						} else if (mode == 2) {
							// Mode 2 moves the existing file aside to the first unused indexed
							// name from index 2 upward, then restores into the original path.
							int index = 2;
							File original = new File(destPath);
							if (original.exists()) {
								File renameTo = new File(BackupPaths.buildIndexedName(destPath, index));
								while (renameTo.exists()) {
									index++;
									renameTo = new File(BackupPaths.buildIndexedName(destPath, index));
								}
								// If the rename fails the user is told and nothing is restored, so
								// the existing file stays untouched.
								if (!original.renameTo(renameTo)) {
									LocalBackupMain.showMessage(LocalizedStrings.localize("File_") + original.getAbsolutePath() +
																LocalizedStrings.localize("_cannot_be_renamed_to_") +
																renameTo.getAbsolutePath() + LocalizedStrings.localize("."),
																LocalizedStrings.localize("error"));
									return null;
								}
							}
						} else if (mode == 3) {
							// Mode 3 keeps the existing file and restores into a new indexed name:
							// the loop tries index 2, 3 and so on and stops at the first name not
							// on disk, for example index 3 when the index-2 name exists.
							// createNewFile claims that name before the content is read.
							int index = 2;
							while (dest.exists()) {
								dest = new File(BackupPaths.buildIndexedName(destPath, index));
								index++;
							}
							dest.createNewFile();
						}
					}
				}

				// dest here is the original path, the path freed by the mode-2 rename, or the new
				// indexed file from mode 3.
				data = entry.readContent(storage, dest);
				//to restore attributes
				FileAttrs.restoreAttributes(dest, entry.getAttribute());
			}
			catch (NoSuchProviderException e) {
				// This exception and each catch below up to IllegalArgumentException get the same
				// handling: print the trace, ask Yes/No whether to continue, cancel the task on
				// No, and return null either way. Closing the dialog returns CLOSED_OPTION, not
				// NO_OPTION, so it counts as continuing.
				e.printStackTrace();
				if (JOptionPane.showConfirmDialog(LocalBackupMain.getMainWindow(),
												  LocalizedStrings.localize("_left_arrow_html_right_arrow_Error_occur_when_restoring_") +
												  entry.getPath() +
												  LocalizedStrings.localize(":_") +
												  e.toString() +
												  LocalizedStrings.localize(
					"_left_arrow_br_right_arrow_Do_you_want_to_continue_question_left_arrow_html_right_arrow_"),
												  LocalizedStrings.localize(
							"error"), JOptionPane.YES_NO_OPTION,
												  JOptionPane.QUESTION_MESSAGE) ==
					JOptionPane.NO_OPTION) {
					this.control.cancel();
				}
				return null;
			}
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				if (JOptionPane.showConfirmDialog(LocalBackupMain.getMainWindow(),
												  LocalizedStrings.localize("_left_arrow_html_right_arrow_Error_occur_when_restoring_") +
												  entry.getPath() +
												  LocalizedStrings.localize(":_") +
												  e.toString() +
												  LocalizedStrings.localize(
					"_left_arrow_br_right_arrow_Do_you_want_to_continue_question_left_arrow_html_right_arrow_"),
												  LocalizedStrings.localize(
							"error"), JOptionPane.YES_NO_OPTION,
												  JOptionPane.QUESTION_MESSAGE) ==
					JOptionPane.NO_OPTION) {
					this.control.cancel();
				}
				return null;
			}
			catch (NoSuchPaddingException e) {
				e.printStackTrace();
				if (JOptionPane.showConfirmDialog(LocalBackupMain.getMainWindow(),
												  LocalizedStrings.localize("_left_arrow_html_right_arrow_Error_occur_when_restoring_") +
												  entry.getPath() +
												  LocalizedStrings.localize(":_") +
												  e.toString() +
												  LocalizedStrings.localize(
					"_left_arrow_br_right_arrow_Do_you_want_to_continue_question_left_arrow_html_right_arrow_"),
												  LocalizedStrings.localize(
							"error"), JOptionPane.YES_NO_OPTION,
												  JOptionPane.QUESTION_MESSAGE) ==
					JOptionPane.NO_OPTION) {
					this.control.cancel();
				}
				return null;
			}
			catch (InvalidKeyException e) {
				e.printStackTrace();
				if (JOptionPane.showConfirmDialog(LocalBackupMain.getMainWindow(),
												  LocalizedStrings.localize("_left_arrow_html_right_arrow_Error_occur_when_restoring_") +
												  entry.getPath() + LocalizedStrings.localize(":_") +
												  e.toString() +
												  LocalizedStrings.localize(
					"_left_arrow_br_right_arrow_Do_you_want_to_continue_question_left_arrow_html_right_arrow_"),
												  LocalizedStrings.localize(
							"error"), JOptionPane.YES_NO_OPTION,
												  JOptionPane.QUESTION_MESSAGE) ==
					JOptionPane.NO_OPTION) {
					this.control.cancel();
				}
				return null;
			}
			catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
				if (JOptionPane.showConfirmDialog(LocalBackupMain.getMainWindow(),
												  LocalizedStrings.localize("_left_arrow_html_right_arrow_Error_occur_when_restoring_") +
												  entry.getPath() + LocalizedStrings.localize(":_") +
												  e.toString() +
												  LocalizedStrings.localize(
					"_left_arrow_br_right_arrow_Do_you_want_to_continue_question_left_arrow_html_right_arrow_"),
												  LocalizedStrings.localize(
							"error"), JOptionPane.YES_NO_OPTION,
												  JOptionPane.QUESTION_MESSAGE) ==
					JOptionPane.NO_OPTION) {
					this.control.cancel();
				}
				return null;
			}
			catch (BackupException2 e) {
				e.printStackTrace();
				if (JOptionPane.showConfirmDialog(LocalBackupMain.getMainWindow(),
												  LocalizedStrings.localize("_left_arrow_html_right_arrow_Error_occur_when_restoring_") +
												  entry.getPath() + LocalizedStrings.localize(":_") +
												  e.toString() +
												  LocalizedStrings.localize(
					"_left_arrow_br_right_arrow_Do_you_want_to_continue_question_left_arrow_html_right_arrow_"),
												  LocalizedStrings.localize(
							"error"), JOptionPane.YES_NO_OPTION,
												  JOptionPane.QUESTION_MESSAGE) ==
					JOptionPane.NO_OPTION) {
					this.control.cancel();
				}
				return null;
			}
			catch (CloneNotSupportedException e) {
				e.printStackTrace();
				if (JOptionPane.showConfirmDialog(LocalBackupMain.getMainWindow(),
												  LocalizedStrings.localize("_left_arrow_html_right_arrow_Error_occur_when_restoring_") +
												  entry.getPath() +
												  LocalizedStrings.localize(":_") +
												  e.toString() +
												  LocalizedStrings.localize(
					"_left_arrow_br_right_arrow_Do_you_want_to_continue_question_left_arrow_html_right_arrow_"),
												  LocalizedStrings.localize(
							"error"), JOptionPane.YES_NO_OPTION,
												  JOptionPane.QUESTION_MESSAGE) ==
					JOptionPane.NO_OPTION) {
					this.control.cancel();
				}
				return null;
			}
			catch (IllegalArgumentException ex) {
				ex.printStackTrace();
				if (JOptionPane.showConfirmDialog(LocalBackupMain.getMainWindow(),
												  LocalizedStrings.localize("_left_arrow_html_right_arrow_Error_occur_when_restoring_") +
												  entry.getPath() +
												  LocalizedStrings.localize(":_") +
												  ex.toString() +
												  LocalizedStrings.localize(
					"_left_arrow_br_right_arrow_Do_you_want_to_continue_question_left_arrow_html_right_arrow_"),
												  LocalizedStrings.localize(
							"error"), JOptionPane.YES_NO_OPTION,
												  JOptionPane.QUESTION_MESSAGE) ==
					JOptionPane.NO_OPTION) {
					this.control.cancel();
				}
				return null;
			}
			// Checked after a successful read: if the task was cancelled by then, dest is deleted,
			// or marked for deletion at JVM exit when delete fails, and null is returned.
			if (this.control.isCancelled3()) {
				if (!dest.delete()) {
					dest.deleteOnExit();
				}
				return null;
			} else {
				return data;
			}
		}
		catch (Exception e) {
			// Catches everything else, such as an IOException from createNewFile. While
			// isIgnoringErrors reports true, the error returns null without a dialog; the Skip All
			// choice below requests this through ignoreAllErrors.
			e.printStackTrace();
			if (!this.control.isIgnoringErrors()) {
				ControlCenterFrame window = null;
				// With backup on launch the dialog gets a null parent, so JOptionPane centres it
				// on screen instead of over the main window.
				if (!LocalBackupMain.getBackupOnLaunch()) {
					window = LocalBackupMain.getMainWindow();
				}

				String text = LocalizedStrings.localize("_left_arrow_html_right_arrow_Error_occured_while_restoring_file_") +
						entry.getName() +
						LocalizedStrings.localize("_left_arrow_br_right_arrow_Error_colon_") +
						e.getMessage() +
						LocalizedStrings.localize(
						"_left_arrow_br_right_arrow_click_Skip_to_ignore_the_current_file_semicolon_") +
						LocalizedStrings.localize(
						"_left_arrow_br_right_arrow_click_Skip_All_to_ignore_all_files_with_error_semicolon_") +

						LocalizedStrings.localize(
						"_left_arrow_br_right_arrow_click_Stop_to_stop_restoring_all_other_files_left_arrow_html_right_arrow_");
				JButton skip = new JButton(LocalizedStrings.localize("Skip"));
				JButton skipAll = new JButton(LocalizedStrings.localize("Skip_All"));
				JButton stop = new JButton(LocalizedStrings.localize("stop"));
				JButton[] choices = new JButton[] {
						skip, skipAll, stop};
				// Custom JButtons given as options do not close the pane by themselves; each
				// listener sets the pane's value, which hides the dialog built by createDialog and
				// lets the blocking setVisible call return.
				final JOptionPane pane = new JOptionPane(text,
						JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
						choices, choices[0]);
				skip.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						pane.setValue(skip);
					}
				});
				skipAll.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						pane.setValue(skipAll);
					}
				});
				stop.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						pane.setValue(stop);
					}
				});
				JDialog dialog = pane.createDialog(window,
						LocalizedStrings.localize("error"));
				dialog.setVisible(true);
				// The choice is compared by identity with the button objects. Closing the window
				// leaves a value that matches none of them, which acts like Skip.
				if (pane.getValue() == skip) {
					//do nothing
				} else if (pane.getValue() == skipAll) {
					this.control.ignoreAllErrors();
				} else if (pane.getValue() == stop) {
					this.control.cancel();
				}
			}
			return null;
		}
	}

	/**
	 * Delegates to the storage's byte counter, so it reflects whatever that store has counted, not
	 * anything tracked in this class.
	 */
	public long getProgress() {
		return this.storage.getBytesDone();
	}
}
