/*
 * Stand-in for outside code that cannot be had here: a directory helper of the ypyproductions
 * utility library. Only what this app's callers use.
 */
package com.ypyproductions.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DirectoryUtils {
	/** The folder folderName under the external storage directory, made if missing. */
	public static File getExternalDir(Context context, String folderName) {
		File dir = new File(Environment.getExternalStorageDirectory(), folderName);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}
}
