package com.solnorel.crypto;

/** Told how far a long read has come, and asked whether to stop. */
public interface ProgressCallback {
	public void onProgress(long total);
	public boolean isCancelled();
}
