/*
 * Holds one backup item as a name and a path plus a selection flag, and converts it to and from a
 * tab-separated text line.
 */
package com.solnorel.application.longcube.localbackup;

public class BackupEntry {

	private String name = null;
	private String path = null;
	private boolean selected = false;
	
	public BackupEntry(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
	
	public String toLine() {
		return name + "\t" + path + "\n";
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
	
	/**
	 * The line needs exactly one tab: "docs<TAB>/home/u" gives an entry, while no tab, a second
	 * tab or an empty part after the tab gives null. A newline left on the line stays in the path.
	 */
	public static BackupEntry parse(String line) {
		String[] parts = line.split("\t");
		if (parts != null && parts.length == 2) {
			return new BackupEntry(parts[0], parts[1]);
		}
		return null;
	}
}
