/*
 * Shows a tree of Dropbox folders and audio files as a flat ListView: each visible node sits in
 * elements in display order, and its depth shows as row padding. Tapping a folder row either
 * removes the deeper rows beneath it or inserts its cached children and starts a FileListTask.
 * That task later calls updateLoadData to replace those rows with the freshly listed ones. Tapping
 * a file row returns its path to the calling activity and finishes it. The play button streams the
 * file through AudioStreamPreview and records the current file in DataStore. Reads and edits of
 * elements happen inside synchronized blocks on lock.
 */
package com.na.slidingtabs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.na.dropbox.DataStore;
import com.na.dropbox.FileDropBox;

import java.util.ArrayList;
import java.util.List;

import na.app.studio.mp3player.AudioStreamPreview;
import na.app.studio.mp3player.R;
import na.app.studio.mp3player.PlaybackUtils;
import app.utils.CustomDialog;

import org.apache.log4j.Logger;

public class TreeAdapter extends BaseAdapter {
	private static final Logger logger = Logger.getLogger(TreeAdapter.class);
	/**
	 * Flattened rows in display order; each node's descendants follow it as one run of rows with
	 * greater level values. The constructor copies the caller's list into it.
	 */
	private List<TreeElementInterface> elements = new ArrayList<TreeElementInterface>();
	private Context context;
	/**
	 * Guards elements across getView, row clicks and updateLoadData.
	 */
	private Object lock = new Object();
    public TreeAdapter(Context context, List<TreeElementInterface> elements, Dialog dialog, EditText editText) {
    	this.context = context;
		this.elements.addAll(elements);
		dia = dialog;
		this.editText = editText;
          arrowDownHide = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_down_hide);
          arrowDown = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_down);
	}
    
	/**
	 * Returns the live list, not a copy, so RowClickListener's edits change what the adapter
	 * shows; the lock covers only reading the reference.
	 */
	public List<TreeElementInterface> getElements() {
		synchronized (lock) {
			return elements;
		}
	}

	@Override
	public int getCount() {
		synchronized (lock) {
			return elements.size();
		}
	}

	@Override
    public Object getItem(int position)
    {
    	synchronized (lock) {
    		return elements.get(position);
		}
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so a row's id changes whenever rows above it are inserted or removed.
        return position;
    }
    
    /**
     * Caches a row's subviews in the view tag so that recycled rows skip findViewById.
     */
    private class ViewHolder{
          TextView name;
          ImageView icon;
          ProgressBar progress;
          RelativeLayout row;
          
		public TextView getName() {
			return name;
		}
		public void setName(TextView name) {
			this.name = name;
		}
		public ImageView getIcon() {
			return icon;
		}
		public void setIcon(ImageView icon) {
			this.icon = icon;
		}
		public ProgressBar getProgress() {
			return progress;
		}
		
			public void setPlayButton(ImageButton playButton) {
				this.playButton = playButton;
			}
			public ImageButton getPlayButton() {
				return playButton;
			}
		
		public void setProgress(ProgressBar progress) {
			this.progress = progress;
		}
		public RelativeLayout getRow() {
			return row;
		}
		public void setRow(RelativeLayout row) {
			this.row = row;
		}
		
		ImageButton playButton;
          
    }
    
    private EditText editText;
    private Dialog dia;
	private Bitmap arrowDownHide;
	private Bitmap arrowDown;
	
    
    /**
     * Binds to the position at the time getView ran; getView creates a new listener on each bind,
     * so the position matches the row's current content.
     */
    private class RowClickListener implements View.OnClickListener {
    	private ArrayList<TreeElementInterface> elements;
    	private int position;
    	private TreeAdapter adapter;
    	
    	public RowClickListener(TreeAdapter adapter, int position) {
    		// The cast holds because elements is created as an ArrayList.
    		this.elements = (ArrayList<TreeElementInterface>) adapter.getElements();
    		this.adapter = adapter;
    		this.position = position;
		}
    	
		@Override
		public void onClick(View arg0) {			
			synchronized (lock) {
				logger.info("Row onClick");
				TreeElementInterface element = elements.get(position);
				FileDropBox fileDropBox = element.getFileDropBox();
				
		    	// A file row hands its cloud path back to the caller through setResult and closes
		    	// the activity.
		    	if (!fileDropBox.isFolder()) {
		    		Activity activity = (Activity)context;
		    		Intent intent = new Intent();
		    		intent.putExtra("AudioCloudPath", fileDropBox.getmFilePath());           	
		    		activity.setResult(Activity.RESULT_OK, intent);
		    		
		    		fileDropBox.setTreeViewVisible(false);
		    		activity.finish();
		    	} else {
					logger.info("Row onClick isExpanded: " + element.isExpanded());
					if (element.isExpanded()) {
						element.setExpanded(false);
						element.setHasLoading(false);
						// Collapse gathers the rows after this one until it meets a row at the
						// same or a shallower level. Example: a level-0 folder at position 2, with
						// rows 3 and 4 at levels 1 and 2 and row 5 at level 0, removes rows 3 and
						// 4.
						ArrayList<TreeElementInterface> removeList = new ArrayList<TreeElementInterface>();
						for (int i = position + 1; i < elements.size(); i++) {
							if (element.getLevel() >= elements.get(i).getLevel()) {
								break;
							}
							removeList.add(elements.get(i));
						}
						
						elements.removeAll(removeList);
						adapter.notifyDataSetChanged();
					} else {
						element.setExpanded(true);
						element.setHasLoading(true);
						
		    			int level = element.getLevel();
		    			level++;
		    			
						ArrayList<TreeElementInterface> localElements = element.getChildList();
						// Walking the children backwards while inserting each one at position + 1
						// keeps their order: for children A, B, C it inserts C, then B, then A,
						// which gives A, B, C. Children whose isTreeViewVisible is false are
						// skipped.
						for (int i = localElements.size() - 1; i >= 0; i--) {
							TreeElementInterface elementInterface = localElements.get(i);
							FileDropBox fileDropBoxTmp = elementInterface.getFileDropBox();
							if (fileDropBoxTmp.isTreeViewVisible()) {
								elementInterface.setLevel(level);
								elementInterface.setExpanded(false);
								elements.add(position + 1, elementInterface);
							}
						}
						adapter.notifyDataSetChanged();
						// The cached children show at once with a spinner, since hasLoading is
						// true, while the task fetches the current listing.
						FileListTask listTask = new FileListTask(element, adapter, (Activity)context);
						listTask.execute();
					}
				}
			}
		}
    	
    }
    
    /**
     * Clears the playing flag of DataStore's current file and redraws the list, so that row shows
     * the play icon again.
     */
    public void stopPlaying() {
    	FileDropBox fileDropBox = DataStore.getInstance(context).getCurrentFile();
    	if (fileDropBox != null) {
	    	fileDropBox.setPlaying(false);
    	}
    	notifyDataSetChanged();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	synchronized (lock) {
	          View v = convertView;
	          ViewHolder holder;
	          if(v == null)
	          {
	                v = View.inflate(context, R.layout.dropboxrow_list_view, null);
	                RelativeLayout layoutButton = (RelativeLayout) v.findViewById(R.id.layout_button);
	                // The button layout is hidden once, when the row is inflated, so recycled rows
	                // keep it hidden.
	                layoutButton.setVisibility(View.GONE);
	                
	                holder = new ViewHolder();
	                
	                holder.setName((TextView) v.findViewById(R.id.tv_file_name));
	                holder.setIcon((ImageView) v.findViewById(R.id.img_icon_file));
	                
	                holder.setProgress((ProgressBar) v.findViewById(R.id.progress_load_clound));
	                
	                holder.setPlayButton((ImageButton) v.findViewById(R.id.btn_play));
	                
	                holder.setRow((RelativeLayout) v.findViewById(R.id.ln_row));
	                holder.getRow().setBackgroundResource(R.drawable.row_view_seclector);
	                
	                v.setTag(holder);
	          }else
	          {
	                holder = (ViewHolder)v.getTag();
	          }
	          
	          // A recycled view may have been hidden for an out-of-range position, so its
	          // visibility is reset before binding.
	          v.setVisibility(View.VISIBLE);
	          
	          if (position >= elements.size()) {
					v.setVisibility(View.GONE);
			  } else {
				  TreeElementInterface element = elements.get(position);
				  
		    			int level = element.getLevel();
		    			final FileDropBox fileDropBox = element.getFileDropBox();
		    			// Entries for which checkFileLocal is no longer null are removed from the
		    			// list, though this call still binds the view for them.
		    			if (fileDropBox.checkFileLocal() != null) {
		    				elements.remove(element);
		    				notifyDataSetChanged();
		    			}
			  
					// Indent is 50 px per level plus 50: level 0 gets 50 and level 2 gets 150; top
					// and bottom padding are copied from the icon.
					holder.getRow().setPadding(50 * (level + 1), holder.icon.getPaddingTop(), 0, holder.icon.getPaddingBottom());
		          	holder.getName().setText(fileDropBox.getmFileName());

					if (fileDropBox.isFolder()) {
						holder.getIcon().setImageResource(R.drawable.folder);
						holder.getPlayButton().setVisibility(View.GONE);
					} else {
						holder.getIcon().setImageResource(R.drawable.handset2);
						holder.getPlayButton().setVisibility(View.VISIBLE);
						
						if (!fileDropBox.isPlaying()) {
							holder.getPlayButton().setImageResource(R.drawable.play);
						} else {
							holder.getPlayButton().setImageResource(R.drawable.pause);
						}
						
						holder.getPlayButton().setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// pause any playback
								AudioStreamPreview.pausePlayback();
								
								FileDropBox currentFile = DataStore.getInstance(context).getCurrentFile();
								if (currentFile != null && !currentFile.equals(fileDropBox)) {
									currentFile.setPlaying(false);
								}
								
								// To start, streaming mode is set and the playback service is
								// paused; if that pause throws, streaming mode is switched back
								// off.
								if (!fileDropBox.isPlaying()) {
									try {
										AudioStreamPreview.streamingMode = true;
										PlaybackUtils.service.pause();
									} catch (Exception e) {
										e.printStackTrace();
										AudioStreamPreview.streamingMode = false;
									}
									
									ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Activity.CONNECTIVITY_SERVICE);
									NetworkInfo netInfo = cm.getActiveNetworkInfo();
									// The stream opens and the file becomes DataStore's current
									// file only when a connection is active; otherwise a network
									// error dialog is shown.
									if (netInfo != null && netInfo.isConnected()) {
										fileDropBox.setPlaying(true);
										DataStore.getInstance(context).setCurrentFile(fileDropBox);
										AudioStreamPreview.openStreamFile((Activity)context, fileDropBox);
									} else {
										String message = context.getResources().getString(R.string.err_network);
										CustomDialog customDialog = new CustomDialog(context, null);
										customDialog.setDialogTitle("Error!");
										customDialog.setDialogMessage(message);
										try {
											customDialog.show();
										} catch (Exception e) {
										}
									}
								} else {
									// Stopping clears the flag and pauses the service the same
									// way, without opening anything.
									fileDropBox.setPlaying(false);
									try {
										AudioStreamPreview.streamingMode = true;
										PlaybackUtils.service.pause();
									} catch (Exception e) {
										e.printStackTrace();
										AudioStreamPreview.streamingMode = false;
									}
								}
								
								notifyDataSetChanged();
							}
						});
					}
					
					// The spinner tracks hasLoading, which is set on expand and cleared when
					// loading ends.
					if (element.isHasLoading()) {
						holder.getProgress().setVisibility(View.VISIBLE);
					} else {
						holder.getProgress().setVisibility(View.GONE);
					}
					
					RowClickListener rowClickListener = new RowClickListener(this, position);
					holder.getRow().setOnClickListener(rowClickListener);
			  }

	          return v;
		}
     }
    
    
    /**
     * Runs on the UI thread from FileListTask. If the node has left the list or was collapsed
     * while loading, the result is dropped and its flags are cleared. Otherwise its current
     * subtree rows are removed and its visible children are inserted one level deeper, in the same
     * backward order as on expand.
     */
    public synchronized void updateLoadData(TreeElementInterface element) {
    	synchronized (lock) {
    		int index = elements.indexOf(element);
    		if (index < 0 || !element.isExpanded()) {
    			logger.info("updateLoadData isExpanded: " + element.isExpanded());
    			element.setExpanded(false);
    			element.setHasLoading(false);
    			return;
    		}
    		ArrayList<TreeElementInterface> removeList = new ArrayList<TreeElementInterface>();
    		for (int i = index + 1; i < elements.size(); i++) {
    			if (element.getLevel() >= elements.get(i).getLevel()) {
    				break;
				}
    			removeList.add(elements.get(i));
			}
    		
    		elements.removeAll(removeList);
    		int level = element.getLevel();
    		level++;
    		
    		ArrayList<TreeElementInterface> localElements = element.getChildList();
    		for (int i = localElements.size() - 1; i >= 0; i--) {
    			TreeElementInterface elementInterface = localElements.get(i);
    			FileDropBox fileDropBox = elementInterface.getFileDropBox();
    			if (fileDropBox.isTreeViewVisible()) {
        			elementInterface.setLevel(level);
        			elementInterface.setExpanded(false);
        			elements.add(index + 1, elementInterface);
				}
			}

			notifyDataSetChanged();
		}
    }
}
