/*
 * Walks a BackupStorage tree lazily. The constructor queues the root's listing, and each next call
 * takes the head entry and expands a directory's children in place.
 */
package com.solnorel.application.longcube.localbackup.storage;

import java.util.ArrayList;

public class EntryQueue {
	private ArrayList items = new ArrayList();
	private BackupStorage source = null;
	public EntryQueue(BackupStorage storage, String root) {
		this.source = storage;
		if (this.source != null){
			// Only the root's children are queued, so next never returns the root itself.
			StorageEntry[] itms = this.source.listEntries(root);
			if (itms != null) {
				for(int i=0; i<itms.length; i++) {
					this.items.add(i, itms[i]);
				}
			}
		}
	}
	public synchronized boolean hasItems() {
		if (this.items.size() > 0) return true;
		return false;
	}
	public synchronized StorageEntry next() {
		StorageEntry entry = null;
		if (this.items.size() > 0) {
			entry = (StorageEntry)this.items.get(0);
			this.items.remove(0);
			if (entry != null && entry.isDirectory() && !entry.isFile()) {
				// Children go to the front of the queue so traversal is depth-first
				StorageEntry[] itms = this.source.listEntries(entry.getName());
				if (itms != null) {
					int offset = 0;
					for(int i=0; i<itms.length; i++) {
						// The rising offset keeps the children in listing order ahead of the
						// remaining siblings: children [a,b] in front of queued [c] give [a,b,c].
						this.items.add(offset++, itms[i]);
					}
				}
			}
		}
		return entry;
	}
}
