/*
 * Downloads one Dropbox entry to local storage on a background thread and reports the outcome
 * through the shared StatusBroadcaster. download streams the remote file into a local file. It
 * registers the local path as a pending delete before writing and unregisters it only after
 * success, so DataStore.deletePendingFiles can remove a partial file. When the task ends,
 * onDownloadFinished clears the entry's downloading flag and sends either a refresh for its parent
 * folder or the recorded error.
 */
package com.na.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FileDownloadTask extends AsyncTask<Void, Long, Boolean>
{

	private static Logger logger = Logger  .getLogger(FileDownloadTask.class);
	private DropboxAPI<?> dropboxApi;
	private Context context;
	private FileDropBox fileToDownload;
	/**
	 * Latest counts from the progress callback, written on the background thread.
	 */
	private long bytesTransferred;
	private long totalBytes;
	private StatusBroadcaster notifier;
	/**
	 * Set by whichever failure path in download ran, and read in onDownloadFinished.
	 */
	private String errorMessage;
	private final ProgressDialog progressDialog;
	
	

	/**
	 * Takes the API and the notifier from the DataStore singleton, so setDropboxApi must have run
	 * first or download returns false.
	 */
	public FileDownloadTask(Context context, FileDropBox entity)
	{
		
		this.dropboxApi = DataStore.getInstance(context).getDropboxApi();
		this.context = context;
		this.fileToDownload = entity;
		this.notifier = DataStore.getInstance(this.context).getNotifier();
		this.progressDialog = new ProgressDialog(context);
	}

	@Override
    protected Boolean doInBackground(Void... params)
    {
	     return download(params);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
    	onDownloadFinished(result);
    }

    @Override
    protected void onProgressUpdate(Long... progress)
    {
    	updateProgress(progress);
    }
    
    
	/**
	 * The local path comes from FileDropBox.convertFilePathDropToLocal applied to the entry's
	 * name; with no API the method returns false at once.
	 */
	protected Boolean download(Void... params)
	{		
		if (dropboxApi != null)
		{
			String fileLocalPath = FileDropBox.convertFilePathDropToLocal(this.fileToDownload.getmFileName());
        	
			File file = new File(fileLocalPath);
			BufferedOutputStream outputStream = null;
			try
			{
				if (!file.exists())
				{
					file.createNewFile();
				}
				// Remembered so the file can be removed if the download never completes
				DataStore.getInstance(this.context).addPendingDelete(fileLocalPath);
				outputStream = new BufferedOutputStream(new FileOutputStream(file));
				// A null revision asks for the latest version. The call blocks until the whole
				// file has been written to outputStream, and progress callbacks arrive about every
				// 500 ms.
				dropboxApi.getFile(fileToDownload.getmFilePath(),
						null,
						outputStream,
						new ProgressListener()
						{
							@Override
							public void onProgress(long bytes, long total)
							{
								bytesTransferred = bytes;
								totalBytes = total;
								publishProgress(bytes);
							}

							@Override
							public long progressInterval()
							{
								return 500;
							}
						});
				try
				{
					// After the transfer, a media-scan broadcast asks the system to index the
					// file, then the method pauses half a second; an interruption only prints its
					// trace and does not fail the download.
					Uri uri = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
					this.context.sendBroadcast(intent);
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			} catch (DropboxException e)
			{
				Log.e("DbExampleLog",
						"Something went wrong while downloading.");
				this.errorMessage = e.toString();
				file.delete();
				return false;
			} catch (FileNotFoundException e)
			{
				Log.e("DbExampleLog", "File not found.");
				this.errorMessage = e.toString();
				
				file.delete();
				return false;
			} catch (Exception e)
			{
				e.printStackTrace();
				this.errorMessage = e.toString();
				file.delete();
				return false;
			} finally
			{
				// A close failure also counts as failure: a return inside finally replaces the
				// normal result, so the method returns false even after a good transfer.
				if (outputStream != null)
				{
					try
					{
						outputStream.close();
					} catch (IOException e)
					{
						this.errorMessage = e.toString();
						file.delete();
						return false;
					}
				}
			}

			// Reached only when the transfer and the close both succeed: the entry gets its local
			// path, and the file leaves the pending-delete list so cleanup keeps it.
			fileToDownload.setLocalPath(fileLocalPath);
			DataStore.getInstance(this.context).removePendingDelete(fileLocalPath);
			return true;
		}
		return false;
		
	}

	protected void updateProgress(Long... progress)
	{
		super.onProgressUpdate(progress);
	}

	/**
	 * Runs on the UI thread. On success it sends adapterRefresh for the entry's parent folder; on
	 * failure it logs and sends downloadFailed with errorMessage. Any exception here is caught and
	 * ignored.
	 */
	protected void onDownloadFinished(Boolean result)
	{
		super.onPostExecute(result);
		try
		{
			fileToDownload.setDownLoading(false);
			if (result)
			{
				notifier.notifyFileUpdated(fileToDownload.getmParentFilePath());
			}
			else
			{
				logger.info(this.errorMessage);
				notifier.notifyErrorOccurred(this.errorMessage);
			}
		}
		catch (Exception e)
		{
		}
	}

}
