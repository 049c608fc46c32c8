/*
 * Holds one entry of a remote file tree, either a file or a folder, with its path, parent path and
 * numeric id, plus flags for downloading, playing, newness and tree visibility. The constructor
 * and checkFileLocal look for a file of the same name under DataStore.appDir. They record that
 * local path only when the file exists and no download is running. updateFile copies remote
 * metadata from a newer entry and leaves the local flags alone. Equality uses the remote path, and
 * sorting puts folders before files, then orders by name.
 */
package com.na.dropbox;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

public class FileDropBox implements Serializable, Comparable<FileDropBox> {

	private String mFileName;
	private String mFilePath;
	private String mParentFilePath;
	private boolean isFolder;
	private int mFileID;
	private String mLocalPath;
	private boolean isDownLoading;
	private boolean isPlaying;
	private boolean isNew;
	private boolean isTreeViewVisible = true;

	private Uri mUri;

	public FileDropBox(String fileName, String filePath,
			String parentFilePath, boolean isFolder, int fileID) {
		mFileName = fileName;
		mFilePath = filePath;
		mParentFilePath = parentFilePath;
		this.isFolder = isFolder;
		mFileID = fileID;
		isNew = true;
		// isDownLoading is still false here, so only whether the local file exists decides
		// mLocalPath.
		checkFileLocal();

	}

	public void updateFile(FileDropBox updateFile) {
		mFileName = updateFile.mFileName;
		mFilePath = updateFile.mFilePath;
		mParentFilePath = updateFile.mParentFilePath;
		isFolder = updateFile.isFolder;
		mFileID = updateFile.mFileID;
		// A fresh entry without a Uri keeps the one already stored.
		if (updateFile.mUri != null) {
			mUri = updateFile.mUri;
		}
		// mLocalPath is not recomputed, so after a rename it reflects the old name until
		// checkFileLocal runs again.
		isNew = true;
	}

	public String checkFileLocal() {
		// Only the name is used, not the remote path, so "a.mp3" in any folder maps to appDir +
		// "/a.mp3".
		String localFile = convertFilePathDropToLocal(mFileName);

		File fileLocal = new File(localFile);
		// During a download a partly written file counts as absent, giving a null local path.
		if (fileLocal.exists() && !isDownLoading) {
			mLocalPath = localFile;
		} else {
			mLocalPath = null;
		}
		return mLocalPath;
	}

	public static String convertFilePathDropToLocal(String fileName) {
		return DataStore.appDir + "/" + fileName;
	}

	public String getmFileName() {
		return mFileName;
	}

	public void setmFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public String getmFilePath() {
		return mFilePath;
	}

	public void setmFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	public int getmFileID() {
		return mFileID;
	}

	public void setmFileID(int mFileID) {
		this.mFileID = mFileID;
	}

	public String getmParentFilePath() {
		return mParentFilePath;
	}

	public void setmParentFilePath(String mParentFilePath) {
		this.mParentFilePath = mParentFilePath;
	}

	public String getLocalPath() {
		return mLocalPath;
	}

	public void setLocalPath(String mLocalPath) {
		this.mLocalPath = mLocalPath;
	}

	public boolean isDownLoading() {
		return isDownLoading;
	}

	public void setDownLoading(boolean isDownLoading) {
		this.isDownLoading = isDownLoading;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public Uri getUri() {
		return mUri;
	}

	public void setUri(Uri mUri) {
		this.mUri = mUri;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isTreeViewVisible() {
		return isTreeViewVisible;
	}

	public void setTreeViewVisible(boolean isTreeViewVisible) {
		this.isTreeViewVisible = isTreeViewVisible;
	}

	@Override
	public boolean equals(Object o) {
		FileDropBox other = (FileDropBox) o;
		if (other != null) {
			// Two entries with the same remote path are equal even if every other field differs.
			return mFilePath.equals(other.getmFilePath());
		} else
			return super.equals(o);
	}

	/*
	 * Compares the two objects
	 */
	@Override
	public int compareTo(FileDropBox another) {
		/*
		 * If "this" is folder and "another" is file,"this" will be read first
		 * If "this" is file and "another" is folder,"another" will be read
		 * first if both are folder or file,compare their name to display in
		 * alphabet
		 */
		if (this.isFolder && !another.isFolder) {
			// Folders come first, so folder "z" sorts before file "a".
			return -1;
		} else if (!this.isFolder && another.isFolder) {
			return 1;
		}
		// String.compareTo is case-sensitive, so "B" sorts before "a".
		return this.mFileName.compareTo(another.getmFileName());
	}
}
