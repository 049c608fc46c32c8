/*
 * Shows the stored playlists in a tab, read from the DataStore database as "name:count" strings,
 * above a row that creates a new playlist. Tapping a row opens ListTrackActivity for that
 * playlist, and a long press opens a context menu to play it or delete it. onCreateContextMenu
 * records the pressed row in selectedPosition, which onContextItemSelected then reads, so the menu
 * must be built before an item is chosen. The fragment and its adapter share one list until
 * reloadPlaylists reads the database again and hands the adapter the new list.
 */
package com.na.android.slidingtabs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.na.dropbox.DataStore;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import na.app.studio.mp3player.AudioInfor;
import na.app.studio.mp3player.R;
import na.app.studio.mp3player.PlaybackUtils;
import app.utils.CustomDialog;

public class TabPlaylistFragment extends Fragment implements OnCreateContextMenuListener{

	private View rootView;
	private  PlaylistAdapter adapter;
	
	private ListView playlistListView;
	private List<String> playlists;
	private int tabPosition;
	private LinearLayout createPlaylistLayout;
	/**
	 * Static, so every instance shares it, and each two-arg construction or onCreate overwrites
	 * it.
	 */
	private static Context appContext;
	private MainMusicActivity activity;
	/**
	 * Stays -1 until a context menu is first opened.
	 */
	private int selectedPosition = -1;
	
	/**
	 * The no-arg constructor takes the activity from the static context stored by the most recent
	 * two-arg construction. Before any such call that context is null, and so is activity; when the
	 * framework recreates the fragment, onCreate then takes the live host.
	 */
	public TabPlaylistFragment(){
		activity = (MainMusicActivity) appContext;
	}
	
	public TabPlaylistFragment(int tab, Context context) {
		this.tabPosition = tab;
		appContext = context;
		// The cast means a context that is not a MainMusicActivity throws ClassCastException here.
		activity = (MainMusicActivity) appContext; 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces whatever the constructor set with the live host, so later callbacks use the
		// attached activity.
		activity = (MainMusicActivity) getActivity();
		appContext = activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_tab_playlist, null);
		playlistListView = (ListView) rootView.findViewById(R.id.listview_downloaded);
		createPlaylistLayout = (LinearLayout) rootView.findViewById(R.id.layout_create_playlist);
		TextView tv = (TextView) rootView.findViewById(R.id.tv_create_playlist);
		tv.setTypeface(activity.typeface);
		createPlaylistLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the create-playlist flow of PlaybackUtils for this activity.
				PlaybackUtils.createPlaylist(activity, null, true);
			}
		});
		// The same list object goes to the adapter, so both read identical entries until
		// reloadPlaylists swaps them.
		playlists = DataStore.getInstance(appContext).getDatabase().getPlaylistNames(true);
		adapter = new PlaylistAdapter(activity, playlists, this);
		playlistListView.setAdapter(adapter);
		
		return rootView;
	}
	/**
	 * Needs onCreateView to have run, because adapter is null before it; setPlaylists then redraws
	 * the list.
	 */
	public void reloadPlaylists() {
		this.playlists = DataStore.getInstance(appContext).getDatabase().getPlaylistNames(true);
		adapter.setPlaylists(playlists);
	}
	
	private class PlaylistAdapter extends BaseAdapter {

		private List<String> playlists;
		private Context context;
		private OnCreateContextMenuListener contextMenuListener;
		private LayoutInflater inflater;

		public PlaylistAdapter(Context c, List<String> playlists, OnCreateContextMenuListener contextMenuListener) {
			this.context = c;
			this.playlists = playlists;
			this.inflater = LayoutInflater.from(context);
			this.contextMenuListener = contextMenuListener;
		}

		@Override
		public int getCount() {
			// A null list shows as empty instead of failing.
			return playlists != null ? playlists.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return playlists.get(position);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			PlaylistItemHolder itemHolder = null;
			int layoutId = R.layout.playlist_list_item_music;
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
				itemHolder = new PlaylistItemHolder();
				itemHolder.playlistNameView = (TextView) convertView.findViewById(R.id.playlist_name);
				itemHolder.numberSongsView = (TextView) convertView.findViewById(R.id.number_songs);
				itemHolder.playlistNameView.setTypeface(activity.typeface);
				itemHolder.numberSongsView.setTypeface(activity.typeface);
				itemHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				itemHolder.iconView.setImageResource(R.drawable.ic_playlist);
				// The holder is stored under the layout id key so that it doesn't clash with the
				// plain tag, which holds the row position.
				convertView.setTag(layoutId, itemHolder);
			} else {
				itemHolder = (PlaylistItemHolder) convertView.getTag(layoutId);
			}

			// Entries are stored as "name:count"
			String playName = playlists.get(pos);
			// splitPlayName[0] is the text before the first colon; a name without a colon has no
			// [1], which the catch below absorbs.
			String[] splitPlayName = playName.split(":");
			itemHolder.playlistNameView.setText(splitPlayName[0]);
			
			final StringBuilder summary = new StringBuilder();
			final Formatter fmt = new Formatter(summary, Locale.getDefault());
			
			final Resources r = activity.getResources();
			// The one-song text is the default and stays for a count of 1, and also for a missing
			// or non-numeric count. Example: "Rock:3" formats the plural template with 3, while
			// "Rock" throws ArrayIndexOutOfBoundsException and keeps this text.
			String songCount = activity.getString(R.string.onesong);
			try {
				int count = Integer.parseInt(splitPlayName[1]);
				if (count == 0) {
					songCount ="0 song";
				} else if (count > 1) {
					String template;
					template = r.getQuantityText(R.plurals.Nsongs, count).toString();
					summary.setLength(0);
					fmt.format(template, count);
					songCount = summary.toString();
				}
			} catch (Exception ex) {}
			itemHolder.numberSongsView.setText(songCount);
			
			// Set on every bind so a recycled row always carries its current position, which
			// onCreateContextMenu reads back.
			convertView.setTag(pos);
			final String name = splitPlayName[0];
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					//Start list track activity
					Intent intent = new Intent(Intent.ACTION_PICK);
					// An explicit class with IS_PLAYLIST and KEY_NAME tells the track screen to
					// list this playlist's entries.
					intent.setClass(context, ListTrackActivity.class);
					intent.putExtra("IS_PLAYLIST", true);
					intent.putExtra("KEY_NAME", name);
					startActivity(intent);
				}
			});
			convertView.setOnCreateContextMenuListener(contextMenuListener);
			return convertView;
		}

		public void setPlaylists(List<String> playlists) {
			this.playlists = playlists;
			notifyDataSetChanged();
		}

		private class PlaylistItemHolder {
			protected TextView playlistNameView;
			protected TextView numberSongsView;
			protected ImageView iconView;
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
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// Reads the position tag that getView set on the row.
		selectedPosition = (Integer) v.getTag();
		ViewGroup item = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.testlayout, null);
		TextView tv = (TextView) item.findViewById(R.id.header);
		tv.setText(playlists.get(selectedPosition).split(":")[0] );
		menu.setHeaderView(item);
		// Ids 30 and 32 are the ones onContextItemSelected matches; none of them is used by
		// TabSongsFragment's menu.
		menu.add(0, 30, 0, R.string.play_selection);
		menu.add(0, 32, 0, R.string.delete_playlist_menu);
		playlistListView.smoothScrollToPosition(selectedPosition);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case 30:
			//play selected playlist; the entry is "name:count", so the name is the part before ':'
			List<AudioInfor> trackList = PlaybackUtils.loadTracks(DataStore.getInstance(appContext).getDatabase().getPlaylistEntries(playlists.get(selectedPosition).split(":")[0]));
			// When loadTracks gives an invalid list nothing plays, but the event still counts as
			// handled.
			if(!PlaybackUtils.isInvalidList(trackList))
				PlaybackUtils.playAll(appContext, trackList,0);
			result = true;
			break;
		case 32:
			final String playlistName = playlists.get(selectedPosition).split(":")[0];
			String msgDelete = Environment.isExternalStorageRemovable() ? getString(R.string.delete_song_desc,playlistName) : getString(R.string.delete_song_desc_nosdcard, playlistName);
			final CustomDialog dialog = new CustomDialog(appContext, "SHOW_DIALOG_DELETING");
			dialog.setDialogMessage(msgDelete);
			// The playlist is deleted only on the positive action; the list is then reloaded
			// before the dialog closes.
			dialog.setPositiveAction(null, true, new OnClickListener() {
				@Override
				public void onClick(View v) {
					DataStore.getInstance(appContext).getDatabase().deletePlaylist(playlistName);
					Toast.makeText(appContext, R.string.playlist_deleted_message, Toast.LENGTH_SHORT).show();
					reloadPlaylists();
					dialog.dismiss();
				}
			});
			dialog.show();
			result = true;
			break;
		default:
			// Other ids go to the superclass, so other fragments' menu items are left to them.
			result = super.onContextItemSelected(item);
			break;
		}
		
		return result;
	}


}
