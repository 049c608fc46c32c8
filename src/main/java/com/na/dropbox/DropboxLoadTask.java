/*
 * Lists one remote folder in the background through the DropboxAPI client and stores an entry in
 * DataStore for each audio file and each folder, giving audio files a stream Uri from api.media
 * when the lookup succeeds. Once finished, onPostExecute hands the result to onFilesLoaded, which
 * reports either a changed path or an error through the store's notifier, unless the task was
 * cancelled.
 */
package com.na.dropbox;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import org.apache.log4j.Logger;

public class DropboxLoadTask extends AsyncTask<Void, Void, Boolean> {

	private DropboxAPI<?> api;
	private String path;
	private DataStore store;
	private Context context;
	/**
	 * Set by onCancelled so that onFilesLoaded reports nothing.
	 */
	private boolean cancelled;
	
	private String errorMessage;
	private static Logger logger;

	static {
		logger = Logger.getLogger(DropboxLoadTask.class);
	}

	public DropboxLoadTask(DropboxAPI<?> api, String path, Context context) {
		this.api = api;
		this.path = path;
		this.context = context;
		this.store = DataStore.getInstance(context);
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {

			// Get the metadata for a directory
			DropboxAPI.Entry dirent = api.metadata(path, 1000, null, true, null);
			
			for (DropboxAPI.Entry ent : dirent.o) {
				String mimeType = ent.k;
				
				int mode = store.getMode();
				
				String parentPath=ent.b();
				FileDropBox f = null;
			
				/** Stream **/
				if (mimeType!=null && mimeType.contains("audio")){

					f = new FileDropBox(ent.a(), ent.g, parentPath,false,mode);
					// A failed media lookup is ignored, leaving the file without a stream Uri.
					try{
						DropboxAPI.DropboxLink link=api.media(ent.g, false);
						Uri streamUri=Uri.parse(link.a);
						f.setUri(streamUri);

					}catch (Exception e){}
				
				}else if (ent.d){
					f = new FileDropBox(ent.a(), ent.g, parentPath, true, mode);
				}
				
				// Failures storing one entry are ignored so the rest of the listing is still
				// stored.
				try{
					store.addFile(f);
				}catch (Exception e){
				}
			}

		} catch (DropboxException e) {
			e.printStackTrace();
			// Both catch branches keep the error text for onFilesLoaded to pass to
			// notifyParentError.
			errorMessage = e.toString();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = e.toString();
			return false;
		}

		return true;
	}

	@Override
	protected void onCancelled() {
		cancelled = true;
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onFilesLoaded(result);
	}

	/**
	 * Success sends notifyParentPathChanged for the listed path; failure logs and sends
	 * notifyParentError with the saved message; notifier exceptions are swallowed.
	 */
	protected void onFilesLoaded(Boolean result) {
		
		if (cancelled) return;
		
		try {
			if (result) {
				logger.info("onLoadFilesSuccess");
				store.getNotifier().notifyParentPathChanged(path);
			} else {
				logger.info(errorMessage);
				store.getNotifier().notifyParentError(path, errorMessage);
			}
		} catch (Exception e){}
	}
	
}
