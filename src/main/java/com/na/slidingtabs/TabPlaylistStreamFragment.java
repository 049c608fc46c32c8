/*
 * Lists the files of DataStore's current folder in a ListView; a tap resets the host's shuffle
 * queue and plays that file. playNext and playPrevious step through the same list and wrap at the
 * ends. They work from currentIndex, which the adapter writes while drawing the row whose file
 * reports isPlaying. The fragment and the adapter share one files list, which reloadFiles refills
 * in place. setAnimationEnabled switches the playing row between an animated and a static
 * indicator.
 */
package com.na.slidingtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.na.dropbox.DataStore;
import com.na.dropbox.FileDropBox;

import java.util.List;

import na.app.studio.mp3player.AudioStreamPreview;
import na.app.studio.mp3player.R;
import app.utils.GifImageView;

public class TabPlaylistStreamFragment extends Fragment {
	/**
	 * Static so that the no-argument constructor used on recreation has a host; onCreate points it
	 * at the live one.
	 */
	private static Context hostContext;
	private View rootView;
	private ListView listView;
	private int tabIndex;
	public TabPlaylistStreamFragment() {
		// Casts the static host, which may be null; onCreate replaces it with the live activity.
		activity = (Activity) hostContext;
	}

	public TabPlaylistStreamFragment(int ind, Context context) {
		tabIndex = ind;
		hostContext = context;
		activity = (Activity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Takes the live activity and makes it the static host that the click listener, playNext
		// and playPrevious cast to AudioStreamPreview.
		activity = getActivity();
		hostContext = activity;
	}

	private Activity activity;
	private StreamAdapter adapter;
	/**
	 * The same list object the adapter holds. reloadFiles changes it in place, so the adapter's
	 * reference stays current.
	 */
	private List<FileDropBox> files;
	/**
	 * Kept so that an adapter created later in onCreateView starts with the last value passed to
	 * setAnimationEnabled.
	 */
	private boolean animationEnabled = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.layout_tab_downloaded, null);
		listView = (ListView) rootView.findViewById(R.id.listview_downloaded);
		
		listView.setVerticalScrollBarEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list has no header rows, so the clicked position indexes files directly. The
				// shuffle queue is reset before the file is played.
				FileDropBox file = files.get(position);
				((AudioStreamPreview)hostContext).resetShuffleQueue();
				((AudioStreamPreview)hostContext).playFile(file);
			}
		});
		int mMusicBackgroundColor = hostContext.getResources().getColor(R.color.dark_gray);
		
		ColorDrawable divider = new ColorDrawable(mMusicBackgroundColor);
		listView.setDivider(divider);
	     // bit of room between list items
        listView.setDividerHeight(1);
		// Fetched once per view creation; later changes come in through reloadFiles.
		files = DataStore.getInstance(hostContext).getCurrentFolderFiles();
		adapter = new StreamAdapter(hostContext, activity, this, files);
		adapter.setAnimating(animationEnabled);
		listView.setAdapter(adapter);
		return rootView;
	}

	/**
	 * Returns the live list, so a caller's changes show up in the rows after notifyAdapter.
	 */
	public List<FileDropBox> getFiles() {
		return files;
	}

	
	public void notifyAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * -1 until getView draws a row whose file is playing; only getView sets it, and playNext and
	 * playPrevious then move it.
	 */
	private int currentIndex = -1;

	/**
	 * Steps forward and wraps: index 2 of 3 goes to 0, and index 0 goes to 1. With exactly one
	 * file it plays that file even when the index is -1. With more files and an index of -1, or
	 * with no files, nothing happens.
	 */
	public void playNext() {
		FileDropBox file = null;
		if(currentIndex != -1 && files != null && files.size() >1) {
			if (currentIndex < files.size() - 1) {
				currentIndex += 1;
				file = files.get(currentIndex);
			} else {
				currentIndex = 0;
				file = files.get(currentIndex);
			}
			((AudioStreamPreview)hostContext).playFile(file);
		} else if (files != null && files.size() == 1) {
			currentIndex = 0;
			file = files.get(currentIndex);
			((AudioStreamPreview)hostContext).playFile(file);
		}
	}
	/**
	 * Moves backward and wraps: index 0 of 3 goes to 2, as does an index left past the end of a
	 * list that was reloaded shorter. With a single file or an unknown index, nothing happens.
	 */
	public void playPrevious() {
		FileDropBox file = null;
		if(currentIndex != -1 && files != null && files.size() >1) {
			// An index equal to the size, left behind after the list shrank by one, steps down to
			// size - 1. Larger indexes take the else branch and land on size - 1 as well.
			if (currentIndex > 0 && currentIndex <= files.size()) {
				currentIndex -= 1;
				file = files.get(currentIndex);
			} else {
				currentIndex = files.size() - 1;
				file = files.get(currentIndex);
			}
			((AudioStreamPreview)hostContext).playFile(file);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the flag for an adapter created later, and redraws the current adapter's rows with
	 * it.
	 */
	public void setAnimationEnabled(boolean animationEnabled) {
		this.animationEnabled = animationEnabled;
		if(adapter != null) {
			adapter.setAnimating(animationEnabled);
		}
	}

	
	public class StreamAdapter extends BaseAdapter {
		private Activity activity = null;
		private LayoutInflater inflater;
		private TabPlaylistStreamFragment fragment;
		private String title = null;
		private boolean animating = false;
		private List<FileDropBox> files;
		StreamAdapter(Context context, Activity activity, TabPlaylistStreamFragment fragment, List<FileDropBox> files) {
			inflater = LayoutInflater.from(context);
			this.activity = activity;
			this.fragment = fragment;
			this.files = files;
		}
		
		@Override
		public int getCount() {
			return files != null ? files.size() : 0;
		}
		 
		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder holder;
			// A fresh row is inflated and its views are cached in a RowHolder stored as the tag;
			// recycled rows skip the lookups and get their holder back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.edit_track_list_item, null);
				holder = new RowHolder();
				holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.layout_row_track);
				holder.line1 = (TextView) convertView.findViewById(R.id.line1);
				holder.line2 = (TextView) convertView.findViewById(R.id.line2);
				holder.duration = (TextView) convertView.findViewById(R.id.duration);
				holder.playIndicator = (ImageView) convertView
						.findViewById(R.id.play_indicator);
				holder.playIndicatorGif = (GifImageView) convertView.findViewById(R.id.play_indicator_gif);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.icon);
				// Duration and the second text line are hidden, so each row shows only the file
				// name.
				holder.duration.setVisibility(View.GONE);
				holder.line1.setTextColor(activity.getResources().getColor(R.color.white));
				holder.line2.setTextColor(activity.getResources().getColor(
						R.color.white));
				holder.line2.setVisibility(View.GONE);
				convertView.setTag(holder);
	
			} else {
				holder = (RowHolder) convertView.getTag();
			}
			FileDropBox file = files.get(position);

			holder.line1.setText(file.getmFileName());
			// Sets the default icon first; the playing branch below overwrites it.
			holder.icon.setImageResource(R.drawable.handset2);
			if (!file.isPlaying()) {
				holder.icon.setImageResource(R.drawable.handset2);
				holder.playIndicatorGif.setVisibility(View.GONE);
				holder.line1.setTextColor(activity.getResources().getColor(
						R.color.white_gray));
				
			} else {
				// Drawing the playing row records its position in the fragment, so next and
				// previous start from the last playing row that was drawn.
				fragment.currentIndex = position;
				holder.icon.setImageResource(R.drawable.play_playlist);
				holder.playIndicatorGif.setVisibility(View.VISIBLE);
				holder.line1.setTextColor(activity.getResources().getColor(
						R.color.bar_green));
				// Animated indicator when enabled, started after this call returns through a
				// posted runnable, or a static frame otherwise.
				if (animating) {
					holder.playIndicatorGif
							.setImageResource(R.drawable.music_anim);
					final Animatable animation = (Animatable) holder.playIndicatorGif
							.getDrawable();
					final ImageView indicator = holder.playIndicatorGif;
					holder.playIndicatorGif.post(new Runnable() {
						@Override
						public void run() {
							animation.start();
							indicator.invalidate();
						}
					});
				} else {
					holder.playIndicatorGif.setImageResource(R.drawable.music4);
				}
			}
			
			// The plain indicator is hidden on every row; only the gif view marks the playing
			// file.
			holder.playIndicator.setVisibility(View.GONE);
			return convertView;
		}
		
		
		/**
		 * Redraws the rows so the playing row switches between the animated and the static
		 * indicator.
		 */
		public void setAnimating(boolean animating) {
			this.animating = animating;
			notifyDataSetChanged();
		}



		/**
		 * Caches one row's views so recycled rows avoid repeated lookups.
		 */
		public class RowHolder {
			
			RelativeLayout rowLayout;
			TextView line1;
			TextView line2;		
			TextView duration;
			ImageView playIndicator;
			GifImageView playIndicatorGif;
			ImageView icon;
		}
	}
	/**
	 * Refills the shared list in place so the adapter, which holds the same object, sees the new
	 * contents. Before onCreateView has run there is no adapter, and the call does nothing.
	 */
	public void reloadFiles() {
		if(adapter != null) {
			files.clear();
			files.addAll(DataStore.getInstance(hostContext).getCurrentFolderFiles());
			adapter.notifyDataSetChanged();
		}
	}

	

}
