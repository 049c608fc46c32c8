/*
 * Lists the remote folder behind one tree node on a background thread and rebuilds that node's
 * child list, then has the TreeAdapter redraw the node's rows on the UI thread. The list being
 * filled is the ArrayList the node returns from getChildList, so clearing and adding to it changes
 * the node itself. doInBackground delegates to loadChildren, and onPostExecute passes the result
 * to handleResult. handleResult clears the loading flag, refreshes the adapter and, on failure,
 * shows an error dialog.
 */
package com.na.slidingtabs;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.na.dropbox.DataStore;
import com.na.dropbox.FileDropBox;

import java.util.ArrayList;
import java.util.Collections;

import na.app.studio.mp3player.R;
import app.utils.CustomDialog;

import org.apache.log4j.Logger;

public class FileListTask extends AsyncTask<Void, Void, Boolean> {
	private static final Logger logger = Logger.getLogger(FileListTask.class);
	
	private TreeElementInterface treeElement;
	
	private DropboxAPI<?> dropboxApi;
	private TreeAdapter adapter;
	/**
	 * Holds the node's own child list, taken at construction, so loadChildren edits the node's
	 * children in place.
	 */
	ArrayList<TreeElementInterface> children;
	private Activity activity;
	/**
	 * Set only when the metadata call throws DropboxException; handleResult reads it afterwards.
	 */
	private String errorMessage;

	public FileListTask(TreeElementInterface element, TreeAdapter adapter, Activity activity) {
		// the activity field is not assigned yet at this point
		dropboxApi = DataStore.getInstance(this.activity).getDropboxApi();
		
		this.treeElement = element;
		this.children = treeElement.getChildList();
		this.adapter = adapter;
		this.activity = activity;
	}

	protected Boolean loadChildren(Void... params) {
		DataStore dataStore = DataStore.getInstance(activity);
		FileDropBox mFileDropBox = treeElement.getFileDropBox();
		try {
			// Fetch the folder's entries
			DropboxAPI.Entry existingEntry = dropboxApi.metadata(mFileDropBox.getmFilePath(), 1000, null, true, null);
			// The old children are cleared only after metadata returns, so a failed call leaves
			// the previous list untouched.
			children.clear();
			for (DropboxAPI.Entry child : existingEntry.o) {
				FileDropBox fileDropBox = null;
				String mimetype = child.k;
				int type = DataStore.getInstance(activity).getMode();
        		String path = child.b();
        		// Entries whose mimetype contains "audio" are added with false as the fourth
        		// argument; if the media lookup throws, the file is still added without a Uri.
        		if (mimetype != null && mimetype.contains("audio")) {
        			fileDropBox = new FileDropBox(child.a(), child.g, path, false, type);
        			try {
	        			Uri uri = Uri.parse(dropboxApi.media(child.g, false).a);
	        			fileDropBox.setUri(uri);
        			} catch (Exception e) {
        			}
        		} else if (child.d) {
        			fileDropBox = new FileDropBox(child.a(), child.g, path, true, type);
        		}
        		
				if (fileDropBox != null) {
					// Only entries for which checkFileLocal returns null are added, and the
					// FileDropBox returned by addFile is the one wrapped in the new TreeElement.
					if (fileDropBox.checkFileLocal() == null) {
						fileDropBox = dataStore.addFile(fileDropBox);
						TreeElement element = new TreeElement(null, fileDropBox);
						children.add(element);
					}
				}
			}
			// Collections.sort orders the children by the natural ordering of the elements.
			Collections.sort(children);
			
			treeElement.setHasLoading(false);
			if (children.size() > 0) {
				activity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		        		adapter.updateLoadData(treeElement);
		            }
		        });
			} else {
				// With no children the node is collapsed, so it no longer waits for rows that will
				// not come.
				treeElement.setExpanded(false);
				treeElement.setHasLoading(false);
			}
        } catch (DropboxException e) {
        	e.printStackTrace();
            errorMessage = e.toString();
            // Returning false makes handleResult show the error dialog.
            return false;
        }
		
		return true;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		return loadChildren(params);
	}
	

	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}
	
	protected void handleResult(Boolean result) {
		treeElement.setHasLoading(false);
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
		
		if (!result) {
			String message = "";
			ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// With an active connection the Dropbox error text is chosen and logged; otherwise the
			// network error string is chosen.
			if (netInfo != null && netInfo.isConnected()) {
				message = errorMessage;
				logger.info(errorMessage);
			} else {
				message = activity.getResources().getString(R.string.err_network);
			}
			// Any exception while building or showing the dialog is ignored.
			try {
				message = activity.getResources().getString(R.string.list_file_error);
				CustomDialog customDialog = new CustomDialog(activity, null);
				customDialog.setDialogTitle("Error!");
				customDialog.setDialogMessage(message);
				customDialog.show();
			} catch (Exception e) {
			}
		}
	}
}
