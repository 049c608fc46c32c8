/*
 * Stand-in for outside code that cannot be had here: a storage helper of the ypyproductions
 * utility library. Only what this app's callers use.
 */
package com.ypyproductions.utils;

import android.os.Environment;

public class StorageUtils {
	/** Whether external storage is mounted for reading and writing. */
	public static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
