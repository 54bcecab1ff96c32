/*
 * Callbacks a scan sends to its listeners: periodic running totals, then either cancellation or
 * completion.
 */
package com.solnorel.application.longcube.localbackup;

public interface ScanListener
{
	public void onProgress(int fileCount, long totalSize);
	public void onCancelled();
	public void onCompleted();
}
