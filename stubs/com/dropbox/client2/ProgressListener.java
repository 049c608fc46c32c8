/*
 * Stand-in for outside code that cannot be had here: the Dropbox SDK v1's transfer progress
 * callback. Only what this app's callers use.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
	/** Called with the bytes copied so far and the whole size. */
	public abstract void onProgress(long bytes, long total);

	/** The least time in ms between two progress calls. */
	public long progressInterval() {
		return 500;
	}
}
