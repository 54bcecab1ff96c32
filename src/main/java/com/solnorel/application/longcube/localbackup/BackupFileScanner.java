package com.solnorel.application.longcube.localbackup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import com.solnorel.application.longcube.localbackup.ruleset.RuleManager;
import com.solnorel.util.FileUtil;

/**
 * <p>Title: BackupFileScanner</p>
 * <p>Description: Use this class to step through all of the files in a directory tree. Excluded
 * paths are skipped, and in depth first mode a directory for which the attached rule set
 * returns 3 is not descended into.</p>
 */

public class BackupFileScanner {

	/**
	 * These are the values accepted for order. Any other value takes the depth-first branch in
	 * next().
	 */
	public static final int MODE_DEPTH_FIRST = 0;
	public static final int MODE_BREADTH_FIRST = 1;

	private int order = MODE_DEPTH_FIRST;
	private boolean includeDirectories = true;
	private File root = null;
	/**
	 * pending holds the Files not yet returned, and next() always takes from index 0. exclusions
	 * holds normalized path strings.
	 */
	private ArrayList pending = new ArrayList();
	private ArrayList exclusions = new ArrayList();
	RuleManager ruleSet = null;

	public BackupFileScanner(String root) {
		this(root, true);
	}

	public BackupFileScanner(String root, boolean includeDirectories) {
		this(root, includeDirectories, MODE_DEPTH_FIRST);
	}

	public BackupFileScanner(String root, boolean includeDirectories, int order) {
		this(new File(root), includeDirectories, order);
	}

	public BackupFileScanner(File root) {
		this(root, true, MODE_DEPTH_FIRST);
	}

	/**
	 * With a null or missing root, pending stays empty, so hasNext() is false from the start and
	 * root stays null.
	 */
	public BackupFileScanner(File root, boolean includeDirectories, int order) {
		this.includeDirectories = includeDirectories;
		this.order = order;
		if (root != null && root.exists()) {
			this.root = root;
			pending.add(this.root);
		}
	}

	public void setRuleSet(RuleManager newRuleSet) {
		ruleSet = newRuleSet;
	}

	/**
	 * Add the specified directory as an exclusion.
	 * @param file String
	 */

	public synchronized void addExclusion(String file) {
		if (file == null)
			return;
		String convertedFile = FileUtil.normalizePath(file);
		exclusions.add(convertedFile);
	}

	/**
	 * Add the specified file as an exclusion.
	 * @param file File
	 */

	public synchronized void addExclusion(File file) {
		if (file == null)
			return;
		// The canonical form resolves "..", "." and links. If that fails, the path is used as
		// given.
		try {
			file = file.getCanonicalFile();
		}
		catch (IOException ioe) {

		}
		String convertedFile = FileUtil.normalizePath(file.getAbsolutePath());
		exclusions.add(convertedFile);
	}

	/**
	 * Removes the specified file as an exclusion.
	 * @param file String
	 */

	public synchronized void removeExclusion(String file) {
		// Removal matches only the exact normalized string. An entry added as a File was
		// canonicalized, so a differently written path will not remove it.
		if (file == null)
			return;
		String convertedFile = FileUtil.normalizePath(file);
		exclusions.remove(convertedFile);
	}

	/**
	 * Check whether the specified file has been marked as a directory to be
	 * excluded from the backup process.
	 * @param test File
	 * @return boolean
	 */

	private boolean isExcluded(File test) {
		if (test == null)
			return (false);
		String nTest = FileUtil.normalizePath(test.getAbsolutePath());
		for (int i = 0; i < exclusions.size(); i++) {
			String exclusion = (String) exclusions.get(i);
			// A file is excluded when it is the excluded path itself or lies beneath it.
			if (FileUtil.isSamePath(exclusion, nTest) || FileUtil.containsPath(exclusion, nTest))
				return (true);
		}
		return (false);

	}

	/**
	 * Is there another file to be returned?
	 * @return boolean
	 */

	public synchronized boolean hasNext() {
		if (pending.size() > 0)
			return (true);
		return (false);
	}

	/**
	 * Returns the next file in the sequence.
	 * @return File
	 */

	public synchronized File next() {
		File result = null;
		if (pending.size() > 0) {
			if (order == MODE_BREADTH_FIRST) {
				result = (File) pending.get(0);
				pending.remove(0);
				// Excluded entries are skipped. If the queue runs out while skipping, null is
				// returned even though hasNext() was true.
				while (result != null && isExcluded(result))
					if (pending.size() > 0) {
						result = (File) pending.get(0);
						pending.remove(0);
					}
					else
						return (null);
				// Breadth first: children go to the tail, so a whole level is returned before the
				// next one.
				if (result.isDirectory() && !result.isFile()) {
					File[] contents = result.listFiles();
					if (contents != null)
						for (int i = 0; i < contents.length; i++)
							if (!isExcluded(contents[i])) {
								// With includeDirectories false, subdirectories are never queued.
								// Only the files directly in root are visited.
								if (includeDirectories)
									pending.add(contents[i]);
								else if (contents[i].isFile())
									pending.add(contents[i]);
							}
				}
			}
			else {
				boolean skip = false; // used to skip processing a directory
				result = (File) pending.get(0);
				pending.remove(0);
				while (result != null && isExcluded(result))
					if (pending.size() > 0) {
						result = (File) pending.get(0);
						pending.remove(0);
					}
					else
						return (null);
				if (result.isDirectory() && !result.isFile()) {
					// A match result of 3 means the directory is not descended into
					if (ruleSet != null) {
						// The rule set is consulted only in depth-first mode. A directory matched
						// with 3 is still returned, but its contents are not queued.
						if (ruleSet.matchFile(result) == 3) {
							skip = true;
						}
					}
					if (skip == false) {
						File[] contents = result.listFiles();
						if (contents != null) {
							// Children are inserted at the head in listing order, so they come
							// before the directory's siblings. Example: pending [B], and A lists
							// a1, a2, giving [a1, a2, B].
							int insertIndex = 0;
							for (int i = 0; i < contents.length; i++)
								if (!isExcluded(contents[i])) {
									if (includeDirectories)
										pending.add(insertIndex++, contents[i]);
									else if (contents[i].isFile())
										pending.add(insertIndex++, contents[i]);
								}
						}
					}
				}
			}
		}
		return (result);
	}

}
