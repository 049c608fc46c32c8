/*
 * Keeps the app-wide, in-memory catalogue of Dropbox entries together with shared services: the
 * playlist database, the status broadcaster, the Dropbox API handle, the current load task, and
 * the browsing mode and path. getInstance builds one shared instance from the first non-null
 * context, and later calls reuse it and ignore their context. Entries come in through addFile,
 * which merges duplicates. They are read back by folder through getChildFiles,
 * getCurrentFolderFiles and getTree, which match each entry's parent path without regard to case.
 * Download tasks register partial local files with addPendingDelete and unregister them on
 * success, so deletePendingFiles can remove what is left over.
 */
package com.na.dropbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.dropbox.client2.DropboxAPI;
import com.na.playlist.PlaylistDatabase;
import com.na.slidingtabs.TreeElement;
import com.na.slidingtabs.TreeElementInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class DataStore
{
	private static Logger logger = Logger .getLogger(DataStore.class);
	
	/**
	 * Root folder on external storage for app data, fixed when the class loads; the constructor
	 * creates it if absent, and logDir lies beneath it.
	 */
	public static final String appDir = Environment.getExternalStorageDirectory() + "/AppMusic";
	public static final String logDir = appDir + "/logs/";
	/**
	 * Shared instance, assigned once by getInstance.
	 */
	private static DataStore instance = null;
	
	
	/**
	 * Every Dropbox entry known so far; copy-on-write, so each for-each loop here walks a snapshot
	 * even while getChildFiles removes entries or other threads add them.
	 */
	private CopyOnWriteArrayList<FileDropBox> fileList;
	// Local files whose download has not finished yet and may have to be removed
	private List<String> pendingDeletes;
	private PlaylistDatabase database;
	private StatusBroadcaster notifier;
	private String currentPath;
	/**
	 * Browsing state, set together with currentPath through setModeAndPath; starts as idleState.
	 */
	private int mode;
	private DropboxLoadTask loadTask;
	/**
	 * Guards pendingDeletes only; it is separate from the instance monitor that getChildFiles
	 * takes.
	 */
	private Object lock = new Object();

	/**
	 * Hidden root of the folder tree; getTree rebuilds its children and addFile appends root-level
	 * entries to it.
	 */
	private TreeElement rootElement;
	private DropboxAPI<?> dropboxApi;
	private FileDropBox currentFile;
	public final int idleState = 0;
	public final int errorState = -2;
	
	/**
	 * Starts at path "/" in idleState with empty lists. getWritableDatabase is called here so the
	 * database is opened, and created if needed, up front. mkdir makes only the last folder level,
	 * not missing parents.
	 */
	public DataStore(Context context)
	{
		logger.info("DataStore new instanse ");
		this.currentPath = "/";
		this.mode = idleState;
		this.rootElement = new TreeElement(null, null);
		
		this.fileList = new CopyOnWriteArrayList<FileDropBox>();
		this.pendingDeletes = new ArrayList<String>();
		this.database = new PlaylistDatabase(context);
		this.database.getWritableDatabase();
		this.notifier = new StatusBroadcaster(context);
		File dir = new File(appDir);
		if (!dir.exists())
		{
			dir.mkdir();
		}
	}
	
	/**
	 * Synchronized so two threads cannot each build an instance. A null context before the first
	 * creation returns null; after creation any context, even null, returns the existing instance.
	 */
	public synchronized static DataStore getInstance(Context context)
    {
        if (instance == null && context != null)
        {
            instance = new DataStore(context);
        }
        return instance;
    }
	
	/**
	 * Handlers added here receive a copy of every status message the broadcaster sends.
	 */
	public void addHandler(Handler handler)	
	{
		if (notifier != null)
		{
			this.notifier.addHandler(handler);
		}
	}
	
	public void removeHandler(Handler handler)
	{
		if (notifier != null)
		{
			this.notifier.removeHandler(handler);
		}
	}

	
	public StatusBroadcaster getNotifier()
	{
		return notifier;
	}

	/**
	 * Ignores null and paths already queued, so each path appears at most once.
	 */
	public void addPendingDelete(String filePath)
	{
		synchronized (this.lock)
		{
			if (filePath != null && this.pendingDeletes.indexOf(filePath) < 0)
			{
				this.pendingDeletes.add(filePath);
			}
		}
	}
	/**
	 * Returns true only when the path was queued and has now been removed; a finished download
	 * calls this so deletePendingFiles keeps its file.
	 */
	public boolean removePendingDelete(String filePath)
	{
		synchronized (this.lock)
		{
			if (filePath != null && this.pendingDeletes != null)
			{
				return this.pendingDeletes.remove(filePath);
			}
		}
		return false;
	}
	/**
	 * Deletes every queued path that still exists and broadcasts a media-scan intent for it so the
	 * media store can drop it; the queue is then emptied whether or not each file existed.
	 */
	public void deletePendingFiles(Context context)
	{
		synchronized (this.lock)
		{
			if (this.pendingDeletes != null)
			{
				for (String temp : this.pendingDeletes)
				{
					File file = new File(temp);
					if (file.exists())
					{
						file.delete();
						context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
						
					}
				}
				this.pendingDeletes.clear();
			}
		}
	}
	
	
	/**
	 * parentPath is normalised to end in '/' ("/music" becomes "/music/", "/" stays as is) and
	 * compared case-insensitively with stored parent paths; an empty string makes charAt throw.
	 * With bCheckNew, matching entries still flagged new are returned and their flag is cleared,
	 * while matching entries not flagged new are dropped from fileList. Without bCheckNew every
	 * match is returned. The result is sorted by FileDropBox's natural order.
	 */
	public synchronized List<FileDropBox> getChildFiles( Boolean bCheckNew, String parentPath)
	{
		logger.info("getListFileFromParentPath");
		
		boolean lastSlash = parentPath.charAt(parentPath.length() - 1) == '/';
        if (!parentPath.equals("/") && !lastSlash){
        	parentPath += "/";
        }
		List<FileDropBox> result = new ArrayList<FileDropBox>();
		
		if (fileList != null && fileList.size() > 0)
		{
			if (bCheckNew)
			{
				for (FileDropBox entity : this.fileList)
				{
					if (entity != null)
					{
						final String path = entity.getmParentFilePath();
						if (path != null && path.equalsIgnoreCase(parentPath))
						{
							if (entity.isNew())
							{
								entity.setNew(false);
								result.add(entity);
							}
							else
							{
								// Removal during the loop is allowed on a CopyOnWriteArrayList,
								// because the loop keeps walking its snapshot.
								this.fileList.remove(entity);
							}
						}
					}
				}
			}
			else
			{
				for (FileDropBox entity : this.fileList)
				{
					if (entity != null)
					{
						final String path = entity.getmParentFilePath();
						if (path != null && path.equalsIgnoreCase(parentPath))
						{						
							result.add(entity);
						}
					}
				}
			}
			Collections.sort(result);
		}
		else
		{
			logger.info("getListFileFromParentPath mlstFile: " + this.fileList);
		}
		return result;
	}
	
	/**
	 * Lists the entries directly under currentPath that are not folders and for which
	 * checkFileLocal returns null, sorted, using the same '/' normalisation as getChildFiles.
	 */
	public List<FileDropBox> getCurrentFolderFiles()
	{
  	  String parentPath = this.currentPath;
  	  
		boolean lastSlash = parentPath.charAt(parentPath.length() - 1) == '/';
        if (!parentPath.equals("/") && !lastSlash)
        {
        	parentPath += "/";
        }
		List<FileDropBox> result = new ArrayList<FileDropBox>();
		if (fileList != null && fileList.size() > 0)
		{
			for (FileDropBox entity : this.fileList)
			{
				if (entity != null)
				{
					if (!entity.isFolder())
					{
						final String path = entity.getmParentFilePath();
						if (path != null && path.equalsIgnoreCase(parentPath))
						{
							if (entity.checkFileLocal() == null)
							{					
								result.add(entity);
							}
						}
					}
				}
			}
			Collections.sort(result);
		}
		else
		{
			logger.info("getListFileStreamCurrentFolder mlstFile: " + this.fileList);
		}
		return result;
	}
	
	/**
	 * Linear search on the full path, ignoring case; returns the first match, or null.
	 */
	public FileDropBox getFileFromPath(String filePath)
	{
		if (fileList != null && fileList.size() > 0)
		{
			for (FileDropBox item : this.fileList)
			{
				if (item.getmFilePath().equalsIgnoreCase(filePath) ) 
				{
					return item;
				}
			}
		}
		else
		{
			logger.info("getFileFromPath mlstFile: " + this.fileList + ", size: " + this.fileList.size());
		}
		return null;
	}

	/**
	 * Falls back to "/" when no entry matches, the same value that a root-level entry returns.
	 */
	public String getParentPathFromChildPath(String childPath)
	{
		if (fileList != null && fileList.size() > 0)
		{
			for (FileDropBox item : this.fileList)
			{
				if (item.getmFilePath().equalsIgnoreCase(childPath) ) 
				{
					return item.getmParentFilePath();
				}
			}
		}
		else
		{
			logger.info("getParentPathFromChildPath mlstFile: " + this.fileList);
		}
		return "/";
	}

	public void setTreeVisibleAll(boolean bVisible)
	{
		if (fileList != null && fileList.size() > 0)
		{
			for (FileDropBox fileTemp : this.fileList)
			{
				fileTemp.setTreeViewVisible(bVisible);
			}
		}
		else
		{
			logger.info("setTreeVisibleAll mlstFile: " + this.fileList);
		}
	}
	
	/**
	 * Duplicates are found with FileDropBox.equals through indexOf. An existing match is updated
	 * in place from entity and returned, so callers should use the return value rather than their
	 * argument. A new root-level entry with no local copy also goes straight into rootElement's
	 * children, unsorted until getTree rebuilds them. Null input returns null.
	 */
	public FileDropBox addFile(FileDropBox entity)
	{
		FileDropBox temp = null;
		if (entity != null)
		{
			temp = findFile(entity);
			if (temp == null)
			{
				this.fileList.add(entity);
				String parentPath = entity.getmParentFilePath();
	        	if (parentPath != null && parentPath.equals("/"))
	        	{
	        		if (entity.checkFileLocal() == null)
	        		{
		        		TreeElement treeElement = new TreeElement(null, entity);
		        		rootElement.getChildList().add(treeElement);
	        		}
	        	}
				temp = entity;
			}
			else
			{
				temp.updateFile(entity);
			}
		}
		return temp;
	}
	
	/**
	 * Rebuilds rootElement's children from scratch: it clears them, wraps each entry whose parent
	 * is "/" and whose checkFileLocal is null, then sorts. The same rootElement object is returned
	 * each time, so anyone holding it earlier sees the new children.
	 */
	public TreeElement getTree()
	{
		List<TreeElementInterface> listEnt = this.rootElement.getChildList();
		listEnt.clear();
		if (fileList != null && fileList.size() > 0)
		{
			for (FileDropBox entity : this.fileList)
			{
				if (entity != null)
				{
					String path = entity.getmParentFilePath();
					if (path != null && path.equalsIgnoreCase("/"))
					{
						if (entity.checkFileLocal() == null)
						{
							TreeElement treeTemp = new TreeElement(null, entity);
		            		listEnt.add(treeTemp);
						}
					}
				}
			}
			Collections.sort(listEnt);
			return rootElement;
		}
		else
		{
			return rootElement;
		}
		
	}
	
	/**
	 * Returns the stored instance that equals the argument, not the argument itself.
	 */
	public FileDropBox findFile(FileDropBox mEntity)
	{
		int index = this.fileList.indexOf(mEntity);
		if (index >= 0)
		{
			return this.fileList.get(index);
		}
		return null;
	}


	public DropboxAPI<?> getDropboxApi()
	{
		return this.dropboxApi;
	}


	public void setDropboxApi(DropboxAPI<?> api)
	{
		this.dropboxApi = api;
	}


	public int getMode()
	{
		return mode;
	}

	public String getCurrentPath()
	{
		return currentPath;
	}

	/**
	 * currentPath later feeds getCurrentFolderFiles, which needs it non-empty.
	 */
	public void setModeAndPath(int mode, String currentPath)
	{
		this.mode = mode;
		this.currentPath = currentPath;
	}

	public PlaylistDatabase getDatabase()
	{
		return database;
	}

	public DropboxLoadTask getLoadTask()
	{
		return loadTask;
	}

	public void setLoadTask(DropboxLoadTask loadTask)
	{
		this.loadTask = loadTask;
	}

	public FileDropBox getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(FileDropBox currentFile) {
		this.currentFile = currentFile;
	}
	
	
}
