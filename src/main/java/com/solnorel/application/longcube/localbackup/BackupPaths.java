package com.solnorel.application.longcube.localbackup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import com.solnorel.application.longcube.localbackup.storage.BackupInfo;
import com.solnorel.util.FileUtil;

/**
 *<p>Title: BackupPaths</p>
 *<p>Description: Provides convenience methods for working with paths.</p>
 */

public class BackupPaths {

	/**
	 * 1024 * 1024 = 1,048,576 bytes.
	 */
	public static final long ONE_MEGABYTE = 1024l*1024l;
	public static final int BUFFER_COUNT = 8;
	public static final String BLOCK_SUFFIX = ".BLK_";

	public BackupPaths() {

	}

	/**
	 * Split the specified path into separate elements. Each component of the path
	 * is separated and returned in an array.
	 * @param path File
	 * @return String[]
	 */

	public static String[] splitPath(File path) {
		if (path == null)
			return null;
		return (splitPath(path.getAbsolutePath()));
	}

	/**
	 * Split the specified path into separate elements. Each component of the path
	 * is separated and returned in an array.
	 * @param path String
	 * @return String[]
	 */

	public static String[] splitPath(String path) {
		// StringTokenizer drops empty tokens, so leading or doubled separators produce no empty
		// elements. Example with "\" as the separator: "C:\dir\f" gives ["C", "dir", "f"].
		if (path == null)
			return null;

		// Breakup the path into its parts

		StringTokenizer tokens = new StringTokenizer(path, File.separator);
		ArrayList list = new ArrayList();
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			// The component is cut at its first colon, so "a:b:" becomes "a".
			if (token.endsWith(":"))
				token = token.substring(0, token.indexOf(":"));
			list.add(token);
		}

		// Fill the result array

		String[] result = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
			result[i] = (String) list.get(i);
		return (result);
	}

	/**
	 * Remove the first colon (the drive separator) from the file path.
	 * @param file File
	 * @return String
	 */

	public static String stripDrive(File file) {
		if (file == null)
			return null;
		return (stripDrive(file.getAbsolutePath()));
	}

	/**
	 * Remove the first colon (the drive separator) from the file path.
	 * @param path String
	 * @return String
	 */

	public static String stripDrive(String path) {
		if (path == null)
			return null;
		// Only the first colon is removed, wherever it is. Example: "C:\x" becomes "C\x".
		return (path.replaceFirst(":", ""));
	}

	/**
	 * Creates a path with the specified index. The index is appended to the
	 * path before the file extension.
	 * @param path String
	 * @param index int
	 * @return String
	 */

	public static String buildIndexedName(String path, int index) {

		// Build the indexed name

		String result = "";
		// The index goes before the last extension of the final name. Examples: "/d/file.txt" with
		// 2 gives "/d/file[2].txt", and "/d.x/file" with 2 gives "/d.x/file[2]". A dot at position
		// 0 gets the index appended at the end.
		String npath = FileUtil.normalizePath(path);
		int nsep = npath.lastIndexOf("/");
		int ndot = npath.lastIndexOf(".");
		if (ndot > 0) {
			if (ndot > nsep)
				result = npath.substring(0, ndot) + "[" + index + "]" + npath.substring(ndot);
			else
				result = npath + "[" + index + "]";
		}
		else
			result = npath + "[" + index + "]";

		// Return the result

		return (result);

	}

	/**
	 * Read the backup information and return it to the caller.
	 * @param info File
	 * @return BackupInfo
	 */

	public static BackupInfo readBackupInfo(File info) {
		// info must not be null. The file must have exactly four lines: two strings, then two
		// longs. A non-numeric third or fourth line throws NumberFormatException. Any other line
		// count, or a read error, gives null.
		if (info.exists()) {
			String[] lines = null;
			try {
				lines = FileUtil.readLines(info);
			} catch (IOException ioe) {
				lines = null;
			}
			if (lines != null && lines.length == 4) {
				return (new BackupInfo(lines[0], lines[1], Long.parseLong(lines[2]), Long.parseLong(lines[3])));
			}
			else
				return (null);
		}
		else
			return (null);
	}

	/**
	 * Read the file containing the verification information, if available, and return the lines
	 * to the caller.
	 * @param path File
	 * @return String[]
	 */

	public static String[] readVerification(File path) {
		// Reads <path>/info/verification and returns null when the file is absent or unreadable.
		File info = new File(path, File.separator + "info" + File.separator + "verification");
		if (info.exists())
			try {
				return (FileUtil.readLines(info));
			} catch (IOException ioe) {
				return (null);
			}
		else
			return (null);
	}

}
