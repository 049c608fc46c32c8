/*
 * Backs a list view of remote folders and audio files, with rows showing the name, an icon,
 * download state and a play/pause button. Tapping a folder row sends a fileSelected message to the
 * handler; tapping a file starts playback, through MediaPlaybackService and MediaPlaybackActivity
 * when a local copy exists, or by streaming through AudioStreamPreview when it doesn't. The shared
 * state is each FileDropBox's playing flag plus the current file held in DataStore, which getView,
 * syncPlaybackState and the click handlers keep in step with the service. While launchingPlayer is
 * set, from a row click until onReturnFromPlayer, getView and syncPlaybackState leave the playing
 * flags alone.
 */
package com.na.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import app.utils.CustomDialog;
import na.app.studio.mp3player.AudioStreamPreview;
import na.app.studio.mp3player.MediaPlaybackActivity;
import na.app.studio.mp3player.MediaPlaybackService;
import na.app.studio.mp3player.PlaybackUtils;
import na.app.studio.mp3player.R;

public class DropboxFileAdapter extends BaseAdapter {
	
	private List<FileDropBox> files;
	private LayoutInflater inflater;
	private Context context;
	private Handler handler;
	
	/**
	 * -1 means no row is selected; setFiles resets it to -1 together with selectedLayout and
	 * selectedView.
	 */
	private int selectedPosition = -1;
	
	/**
	 * True from the moment a row click launches a player activity until onReturnFromPlayer, so
	 * stale-flag checks don't flip the button while the player is in front.
	 */
	private boolean launchingPlayer;
	private boolean active;
	private MediaPlaybackService playback = null;
	private RelativeLayout selectedLayout;
	private View selectedView;
	
	public DropboxFileAdapter(List<FileDropBox> files, Context context,
			Handler handler, MediaPlaybackService playback) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.files = files;
		this.context = context;
		this.handler = handler;
		this.playback = playback;
		// A null service argument falls back to the shared PlaybackUtils.service; setPlayback can
		// replace it later.
		if (playback == null) {
			this.playback = PlaybackUtils.service;
		}
	}

	public void setPlayback(MediaPlaybackService playback2) {
		this.playback = playback2;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return files != null?files.size():0;
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they don't stay tied to an entry after setFiles swaps the
		// list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		ViewHolder holder=null;

		// Recycled rows reuse the ViewHolder stored in the tag, so the findViewById lookups run
		// only when a row is first inflated.
		if (convertView==null) {

			holder=new ViewHolder();
			convertView=inflater.inflate(R.layout.dropboxrow_list_view, null);

			holder.rowLayout=(RelativeLayout)convertView.findViewById(R.id.ln_row_file);
			holder.fileNameView=(TextView)convertView.findViewById(R.id.tv_file_name);

			holder.iconView=(ImageView)convertView.findViewById(R.id.img_icon_file);
			holder.downloadButton=(ImageButton)convertView.findViewById(R.id.btn_download);
			holder.playButton=(ImageButton)convertView.findViewById(R.id.btn_play);
			holder.downloadProgress=(ProgressBar)convertView.findViewById(R.id.progress_download);
			convertView.setTag(holder);
			
		}else {
			holder=(ViewHolder)convertView.getTag();
		}

		final FileDropBox file = files.get(position);
		final String fileName=file.getmFileName(); 
		holder.fileNameView.setText(fileName);
		final RelativeLayout buttonsLayout=(RelativeLayout)holder.rowLayout.findViewById(R.id.layout_button);
		// A null result is treated everywhere below as "no local copy", which selects streaming
		// over local playback and the active cloud icon over the plain one.
		final String localPath=file.checkFileLocal();
		
		/** Default view **/
		holder.rowLayout.setBackgroundResource(R.drawable.row_view_seclector);
		if (file.isFolder()){
			buttonsLayout.setVisibility(View.GONE);
			holder.iconView.setImageResource(R.drawable.folder);
			holder.playButton.setVisibility(View.GONE);

		}else{
			buttonsLayout.setVisibility(View.VISIBLE);
			holder.playButton.setVisibility(View.VISIBLE);
			holder.iconView.setImageResource(R.drawable.handset2);

			if (localPath == null) {
				holder.downloadButton.setImageResource(R.drawable.btn_cloud_seclector);
			} else {
				holder.downloadButton.setImageResource(R.drawable.cloud);
			}

			if (file.isDownLoading()){
				holder.downloadProgress.setVisibility(View.VISIBLE);
			}else {
				holder.downloadProgress.setVisibility(View.INVISIBLE);
			}

			// The download button acts only when there is no local copy; it posts downloadStarted
			// with the remote path under DROPBOX_FILE_PATH and leaves the download itself to the
			// handler's owner.
			holder.downloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (localPath == null) {

						ConnectivityManager connection = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetwork = connection.getActiveNetworkInfo();

						// Without an active connection an error dialog is shown instead; a failure
						// to show it is ignored.
						if (activeNetwork != null && activeNetwork.isConnected()) {

							Message m = handler.obtainMessage();
							m.what = MessageCodes.getInstance().downloadStarted;
							Bundle data = new Bundle();
							data.putString("DROPBOX_FILE_PATH", file.getmFilePath());
							m.setData(data);
							handler.sendMessage(m);

						} else {

							String message = context.getResources().getString(R.string.err_network);
							CustomDialog dialog = new CustomDialog(context, null);
							dialog.setDialogTitle("Error!");
							dialog.setDialogMessage(message);
							try{
								dialog.show();
							} catch (Exception e){}

						}

					}
		
				}
	
			});
		
			//sync playback state
			try {
				// If this row's local file is the service's current track and is playing, it
				// becomes the current file and the previous current file is unflagged; any
				// exception, for example from the service call, skips this sync.
				FileDropBox currentFile=DataStore.getInstance(context).getCurrentFile();
				if (localPath != null && !file.isDownLoading() && PlaybackUtils.isCurrentTrack(context, localPath)
						&& playback.isPlaying()) {
				
					if (currentFile != null) 
						currentFile.setPlaying(false);
					file.setPlaying(true);
					DataStore.getInstance(context).setCurrentFile(file);
					this.notifyDataSetChanged();
				
				}
			} catch (Exception e) {}
		
			if (!file.isPlaying()) {
				
				holder.playButton.setImageResource(R.drawable.play);
			
			}else {
				holder.playButton.setImageResource(R.drawable.pause);
			
				// Stale flags are only cleared when no player launch is pending.
				if (!launchingPlayer){
					if (localPath==null || file.isDownLoading()){
						// For streamed files the only sign that playback has ended is
						// AudioStreamPreview.isPaused.
						if (AudioStreamPreview.isPaused) {
							file.setPlaying(false);
							holder.playButton.setImageResource(R.drawable.play);
						}
					} else {
						// Defaults to true so a failing service call leaves the playing flag as it
						// was.
						boolean stillPlaying=true;
						try {
							stillPlaying=PlaybackUtils.isCurrentTrack(context, localPath);
							if (stillPlaying)
								stillPlaying=playback.isPlaying();
						} catch (Exception e) {}
						if (!stillPlaying) {
							file.setPlaying(false);
							holder.playButton.setImageResource(R.drawable.play);
						}
					}
				}	
			}
		
			// The play button toggles in place without opening a player screen.
			holder.playButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					// Any stream preview is paused first, and the previous current file is
					// unflagged, so at most one entry shows as playing.
					AudioStreamPreview.pausePlayback();
	
					FileDropBox currentFile=DataStore.getInstance(context).getCurrentFile();
					if (currentFile !=null && !currentFile.equals(file)) 
						currentFile.setPlaying(false);
					
					if (!file.isPlaying()) {
					
						// Local copies pause the service and then go through playLocalFile, which
						// resumes or reopens the track.
						if (localPath != null && !file.isDownLoading()) {
						
							try {
								playback.pause();
							} 
							catch (Exception ex) {
								ex.printStackTrace();
							}
							
							playLocalFile(localPath);
							file.setPlaying(true);
							DataStore.getInstance(context).setCurrentFile(file);
						
						}
						else {
						
							try {
								// streamingMode is set before stop so it is already true while
								// stop runs, and is reset to false if stop throws.
								AudioStreamPreview.streamingMode=true;
								playback.stop();
							} 
							catch (Exception ex) {
								ex.printStackTrace();
								AudioStreamPreview.streamingMode=false;
							}
						
							//Check network
							ConnectivityManager connection = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo activeNetwork = connection.getActiveNetworkInfo();
							
							// The file is flagged and made current only when a connection exists;
							// openStreamFile casts context to Activity, so this path needs the
							// adapter built with an Activity.
							if (activeNetwork != null && activeNetwork.isConnected()) {
								
								file.setPlaying(true);
								DataStore.getInstance(context).setCurrentFile(file);
								//Open stream file
								AudioStreamPreview.openStreamFile((Activity)context, file);
							
							} else {
								
								String message=context.getResources().getString(R.string.err_network);
								CustomDialog dialog= new CustomDialog(context, null);
								dialog.setDialogTitle("Error!");
								dialog.setDialogMessage(message);
								try{
									dialog.show();
								} catch (Exception e){}
							
							}
						
						}
					}
					else {
					
						// Pausing keeps a local track loaded in the service, while a stream is
						// stopped with the same streamingMode handling as above.
						file.setPlaying(false);
						if (localPath != null && !file.isDownLoading())
							try {
								playback.pause();
							} catch (Exception e) {
								e.printStackTrace();
							}
							else
								try {
									AudioStreamPreview.streamingMode=true;
									playback.stop();
								} catch (Exception e) {
									e.printStackTrace();
									AudioStreamPreview.streamingMode=false;
								}
					
					}		
	
					// Redraws every row, because the previous current file's button may also have
					// changed.
					DropboxFileAdapter.this.notifyDataSetChanged();
		
				}
	
			});
	
		}
		
		// The row click differs from the play button: folders are reported to the handler, and
		// files open a full player screen.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (file.isFolder()) {

					Message m=handler.obtainMessage();
					m.what = MessageCodes.getInstance().fileSelected;
					Bundle data=new Bundle();
					data.putString("DROPBOX_FILE_PATH", file.getmFilePath());
					m.setData(data);
					handler.sendMessage(m);

				}
				else {
					
					AudioStreamPreview.pausePlayback();
					FileDropBox currentFile=DataStore.getInstance(context).getCurrentFile();
					if (currentFile !=null && !currentFile.equals(file)) 
						currentFile.setPlaying(false);
				
					// A local copy opens MediaPlaybackActivity with a file Uri;
					// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context,
					// and CLEAR_TOP reuses an existing player instance.
					if (localPath != null && !file.isDownLoading()) {
					
						try {
							playback.pause();
						} catch (Exception e) {
							e.printStackTrace();
						}
					
						file.setPlaying(true);
						DataStore.getInstance(context).setCurrentFile(file);
					
						// Set before startActivity, so rows redrawn while the player opens keep
						// their flags.
						launchingPlayer=true;
						Intent i=new Intent(context, MediaPlaybackActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Uri localStreamUri=Uri.fromFile(new File(localPath));
						i.setData(localStreamUri);
						context.startActivity(i);
					
					} else {
					
						try {
							AudioStreamPreview.streamingMode=true;
							playback.stop();
						} catch (Exception e) {
							e.printStackTrace();
							AudioStreamPreview.streamingMode=false;
						}
					
						//Check network
						ConnectivityManager connection = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetwork = connection.getActiveNetworkInfo();
					
						if (activeNetwork != null && activeNetwork.isConnected()) {
						
							file.setPlaying(true);
							DataStore.getInstance(context).setCurrentFile(file);
						
							launchingPlayer=true;
							// Streams open AudioStreamPreview with the file's stream Uri and its
							// remote path as an extra.
							Intent intent = new Intent(context, AudioStreamPreview.class);
							intent.setData(file.getUri());
							intent.putExtra("DROPBOX_FILE_PATH", file.getmFilePath());
							context.startActivity(intent);
						
						} else {
						
							String message=context.getResources().getString(R.string.err_network);
							CustomDialog dialog= new CustomDialog(context, null);
							dialog.setDialogTitle("Error!");
							dialog.setDialogMessage(message);
							try{
								dialog.show();
							} catch (Exception e){}
						
						}
					
					}

					DropboxFileAdapter.this.notifyDataSetChanged();
				}

			}

		});
		
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long click unconsumed, so default handling still
				// runs.
				return false;
			}
		});
	    
		return convertView;
	}

/**
* Resumes the file if it is already loaded in the player, otherwise opens and plays it.
*/
private void playLocalFile(String path) {
	
	// A track the service already holds is resumed with play; otherwise the service is stopped,
	// the path opened and played, and the queue refreshed, with any failure only logged.
	if (PlaybackUtils.isCurrentTrack(context, path)) {
		
		try {
			playback.play();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
	else{
		
		try {
			playback.stop();
			playback.openFile(path);
			playback.play();
			PlaybackUtils.refreshQueue();

		} catch (Exception ex) {
			Log.d("MediaPlaybackActivity", "couldn't start playback: " + ex);
		}
		
	}

}


/**
 * Swapping the list also clears any selection highlight with R.color.transfer and resets
 * selectedPosition.
 */
public void setFiles(List<FileDropBox> f){
	this.files=f;
	if (selectedLayout != null && selectedView != null) {
		selectedView.setBackgroundResource(R.color.transfer);
		selectedLayout.setBackgroundResource(R.color.transfer);
		selectedLayout = null;
		selectedView = null;
		selectedPosition = -1;
	}
	super.notifyDataSetChanged();
}

/**
* Syncs the current file's playing flag with the playback state.
*/
public void syncPlaybackState() {

	// The flag is true only when the path found for the service's audio id equals the current
	// file's local path and the service reports playing; a mismatch sets it false, and an
	// exception leaves it unchanged.
	active = true;
    
	FileDropBox currentFile=DataStore.getInstance(context).getCurrentFile();

	if (currentFile != null && !launchingPlayer) {
	
		String localPath=currentFile.checkFileLocal();		
	
		if (localPath != null && !currentFile.isDownLoading()) {
		
			try {
				long audioId = playback.getAudioId();

				String currentPath = getPathById(audioId);
				boolean playing = false;

				if (currentPath != null && currentPath.equals(localPath)) {
					playing = playback.isPlaying();
				}

				currentFile.setPlaying(playing);
			} catch (Exception e) {}
	   
		}
	}

	this.notifyDataSetChanged();

}

/**
 * Redraws without touching playback state.
 */
public void refresh() {
	this.notifyDataSetChanged();
}

/**
* Clears the launching flag and refreshes the list.
*/
public void onReturnFromPlayer () {

	// Called after a player screen closes, so the next redraw checks the playing flags again.
	launchingPlayer = false;
    
	this.notifyDataSetChanged();

}

/**
* Looks up the file path of a media store audio entry.
*/
private String getPathById (long id) {
	
    Cursor cr = null;
	String currentPath = null;

	try {
	
	// Queries external audio entries for the DATA column with _ID equal to id; the loop keeps the
	// last row, and the method returns null when there is no match, no cursor or an exception,
	// always closing the cursor.
	cr = context.getContentResolver().query(
			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			new String[]{MediaStore.Audio.Media.DATA},
			MediaStore.Audio.Media._ID + "=" + id,
			null,
			null
			);
	
	if (cr == null) return null;
	
	while (cr.moveToNext()) {
		
		currentPath = cr.getString(cr.getColumnIndex(MediaStore.Audio.Media.DATA));
		
	}
			
	} catch (Exception e) {} finally {

		if (cr != null) cr.close();
		
	}
	
	return currentPath;

}


	/**
	 * Holds a row's child views so recycled rows skip repeated findViewById calls.
	 */
	static class ViewHolder {
		protected RelativeLayout rowLayout;
		protected TextView fileNameView;
		protected ImageView iconView;
		protected ImageButton downloadButton;
		protected ImageButton playButton;
		protected ProgressBar downloadProgress;
	}
}
