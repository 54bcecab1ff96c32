/*
 * Holds one listed storage child's name and a flag saying whether it is a directory.
 */
package com.solnorel.application.longcube.localbackup.storage;

public class StorageEntry {
	private String name = null;
	private boolean directory = false;
	public StorageEntry(String name, boolean isDirectory)
	{
		this.name = name;
		this.directory = isDirectory;
	}
	public String getName()
	{
		return name;
	}
	public boolean isFile()
	{
		// Derived from the flag, so each entry is either a file or a directory.
		return !directory;
	}
	public boolean isDirectory()
	{
		return directory;
	}
}
