/*
 * Shows the songs of one album, artist or playlist in a list and keeps the playing song marked.
 * onCreate reads the mode from the intent, wires the playlist's swipe-to-delete and add button
 * when needed, and then loadTracks fills tracks, cloudPaths and entryTitles from the media lists
 * or the playlist database. Every row position counts the local songs first and the Dropbox paths
 * after them; the click handler, removeEntry and TrackListAdapter all split a position this way.
 * Each change to a playlist writes to the database and then calls loadTracks again. Between
 * onStart and onStop the activity is bound to the playback service, and play broadcasts redraw the
 * rows so bindTrack can move the indicator.
 */
package com.na.android.slidingtabs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.na.dropbox.DataStore;
import com.na.dropbox.FileDropBox;
import com.na.playlist.PlaylistDatabase;
import com.na.slidingtabs.AddSongsActivity;
import com.na.swipe.lib.SwipeMenu;
import com.na.swipe.lib.SwipeMenuCreator;
import com.na.swipe.lib.SwipeMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.utils.BitmapUtils;
import app.utils.GifImageView;
import na.app.studio.mp3player.AlbumOrArtistInfor;
import na.app.studio.mp3player.AudioInfor;
import na.app.studio.mp3player.AudioStreamPreview;
import na.app.studio.mp3player.MediaPlaybackService;
import na.app.studio.mp3player.PlaybackUtils;
import na.app.studio.mp3player.R;
import na.app.studio.mp3player.TouchInterceptor;

/**
 * The songs of one album or artist (extras IS_ARTIST, NAME, KEY_NAME = its id), or of one playlist
 * (IS_PLAYLIST, KEY_NAME = its name): the playlist's local songs first, then its Dropbox songs by
 * file name. A tap on a local song plays the list from there.
 */
public class ListTrackActivity extends Activity {
	/**
	 * Request code for the AddSongsActivity pick. onActivityResult only acts on results that carry
	 * this code.
	 */
	private static final int REQUEST_ADD_SONG = 1;

	private boolean isPlaylist;
	/**
	 * Read only when isPlaylist is false, to choose between the artists and the albums list.
	 */
	private boolean isArtist;
	// album or artist id, or playlist name
	private String keyName;
	// local songs, the list that playback starts from
	private List<AudioInfor> tracks = new ArrayList<AudioInfor>();
	// Dropbox paths of the playlist, shown after the local songs
	private List<String> cloudPaths = new ArrayList<String>();
	// playlist mode: audio id -> the entry's stored title (its path), needed to remove it
	private Map<String, String> entryTitles = new HashMap<String, String>();
	private ListView listView;
	private TrackListAdapter adapter;
	private Typeface typeface;
	/**
	 * Null until the connection arrives and again after onStop. bindTrack treats null as "nothing
	 * playing".
	 */
	private MediaPlaybackService playbackService;
	/**
	 * Returned by bindToService in onStart and handed back to unbindFromService in onStop.
	 */
	private PlaybackUtils.ServiceBinding serviceToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Both flags default to false, so an intent without extras opens album mode.
		isPlaylist = intent.getBooleanExtra("IS_PLAYLIST", false);
		isArtist = intent.getBooleanExtra("IS_ARTIST", false);
		keyName = intent.getStringExtra("KEY_NAME");
		// The playlist layout must hold a TouchInterceptor as track_list and the Dropbox add
		// button, because setupPlaylistMode casts the list to TouchInterceptor and looks up the
		// button.
		setContentView(isPlaylist ? R.layout.activity_list_playlist : R.layout.activity_list_track);
		// This one font object is shared by the title and by every row the adapter builds.
		typeface = Typeface.createFromAsset(getAssets(), "UTM_Avo.ttf");

		TextView titleView = (TextView) findViewById(R.id.list_title);
		titleView.setTypeface(typeface);
		// A playlist is known by its name; an album or artist id is no name to show.
		titleView.setText(isPlaylist ? keyName : intent.getStringExtra("NAME"));

		listView = (ListView) findViewById(R.id.track_list);
		adapter = new TrackListAdapter();
		if (isPlaylist) {
			setupPlaylistMode();
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With 3 local songs and 2 Dropbox songs, position 1 plays tracks from index 1,
				// and position 4 opens cloudPaths.get(1). playAll receives only the local list, so
				// the Dropbox songs never join that queue.
				if (position < tracks.size()) {
					PlaybackUtils.playAll(ListTrackActivity.this, tracks, position);
				} else {
					openCloudSong(cloudPaths.get(position - tracks.size()));
				}
			}
		});
		// Runs after setAdapter, so the notifyDataSetChanged at the end of loadTracks reaches the
		// list.
		loadTracks();
	}

	/**
	 * The swipe menu's Delete removes a row's entry from the playlist; the button adds a Dropbox
	 * song.
	 */
	private void setupPlaylistMode() {
		// This cast fails for any list that is not a TouchInterceptor, so this method is only
		// called in playlist mode.
		TouchInterceptor touchList = (TouchInterceptor) listView;
		touchList.setMenuCreator(new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem();
				deleteItem.setTitle(getString(R.string.delete_item));
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xE5, 0x39, 0x35)));
				// Turns 90 dp into pixels for this screen; at density 2.0 the item is 180 px wide.
				deleteItem.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90,
						getResources().getDisplayMetrics()));
				menu.addMenuItem(deleteItem);
			}
		});
		touchList.setOnMenuItemClickListener(new TouchInterceptor.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Delete is the menu's only item.
				removeEntry(position);
				// The value goes back to TouchInterceptor unchanged; the row list has already been
				// reloaded by removeEntry.
				return false;
			}
		});

		View addButton = findViewById(R.id.btn_add_from_dropbox);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picked path returns through onActivityResult under REQUEST_ADD_SONG.
				startActivityForResult(new Intent(ListTrackActivity.this, AddSongsActivity.class), REQUEST_ADD_SONG);
			}
		});
	}

	/**
	 * Rereads the rows: the album's or artist's songs, or the playlist's entries.
	 */
	private void loadTracks() {
		// All three collections are cleared first, so that a reload after a delete or an add does
		// not keep stale rows or titles.
		tracks.clear();
		cloudPaths.clear();
		entryTitles.clear();
		if (isPlaylist) {
			PlaylistDatabase db = DataStore.getInstance(this).getDatabase();
			List<String> entries = db.getPlaylistEntries(keyName);
			// The stored entries are turned into playable songs. The loop below separately keeps
			// each entry's title, which removeEntry needs.
			tracks.addAll(PlaybackUtils.loadTracks(entries));
			if (entries != null) {
				// Entries are "path;id"; the "-1" marker row is no song.
				for (String entry : entries) {
					// lastIndexOf splits at the final ';', so a path that contains ';' stays
					// whole: "/m/a;b.mp3;42" gives title "/m/a;b.mp3" and id "42".
					int separator = entry.lastIndexOf(';');
					String title = entry.substring(0, separator);
					if (!title.equals("-1")) {
						// The map is keyed by audio id, so for duplicate ids the last entry's
						// title wins.
						entryTitles.put(entry.substring(separator + 1), title);
					}
				}
			}
			// Dropbox songs are stored apart from the local entries and are read as plain paths.
			List<String> paths = db.getCloudFilePaths(keyName);
			if (paths != null) {
				cloudPaths.addAll(paths);
			}
		} else {
			List<AlbumOrArtistInfor> items = isArtist ? PlaybackUtils.getArtists() : PlaybackUtils.getAlbums();
			for (AlbumOrArtistInfor item : items) {
				// TextUtils.equals accepts a null keyName, which matches only an item with a null
				// id. With no match, tracks stays empty and the list shows no rows.
				if (TextUtils.equals(keyName, item.getID())) {
					tracks.addAll(item.getListAudioChild());
					// Only the first item with this id is used.
					break;
				}
			}
		}
		// One redraw serves both modes and every caller: onCreate, removeEntry and
		// onActivityResult.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Splits the position the same way the click handler does, deletes the matching database row,
	 * and then reloads everything.
	 */
	private void removeEntry(int position) {
		PlaylistDatabase db = DataStore.getInstance(this).getDatabase();
		if (position < tracks.size()) {
			String audioId = tracks.get(position).getAudioId();
			// The title comes from entryTitles, which loadTracks filled for this same id.
			db.removePlaylistAudio(keyName, entryTitles.get(audioId), audioId);
		} else {
			db.removeCloudFile(keyName, cloudPaths.get(position - tracks.size()));
		}
		loadTracks();
	}

	/**
	 * Streams a Dropbox song. The Dropbox list must hold it, which it does once the Dropbox screen
	 * has listed its folder since the app started.
	 */
	private void openCloudSong(String path) {
		// The lookup returns null while the Dropbox list does not hold this path, and the toast
		// below covers that case.
		FileDropBox file = DataStore.getInstance(this).getFileFromPath(path);
		if (file != null) {
			Intent intent = new Intent(this, AudioStreamPreview.class);
			intent.setData(file.getUri());
			// Besides the stream URI, the preview also receives the Dropbox path itself under
			// DROPBOX_FILE_PATH.
			intent.putExtra("DROPBOX_FILE_PATH", path);
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.list_open_dropbox_first, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns no data, so only RESULT_OK reaches the getStringExtra call.
		if (requestCode == REQUEST_ADD_SONG && resultCode == RESULT_OK) {
			// The path is written to the database first; loadTracks then reads it back as a new
			// last row.
			DataStore.getInstance(this).getDatabase().addCloudFile(keyName, data.getStringExtra("AudioCloudPath"));
			loadTracks();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The service plays a tapped song and tells which one to mark.
		serviceToken = PlaybackUtils.bindToService(this, serviceConnection);
		IntentFilter filter = new IntentFilter();
		filter.addAction(MediaPlaybackService.META_CHANGED);
		filter.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
		// Registered here and unregistered in onStop, so rows are redrawn only while the activity
		// is visible.
		registerReceiver(playbackReceiver, filter);
	}

	@Override
	protected void onStop() {
		// The receiver is removed and the service unbound in reverse order of onStart.
		// playbackService is then nulled so that no later bind queries a service that is no longer
		// bound.
		unregisterReceiver(playbackReceiver);
		PlaybackUtils.unbindFromService(serviceToken);
		playbackService = null;
		super.onStop();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder obj) {
			// The redraw lets bindTrack mark the playing song as soon as the service is reachable.
			playbackService = MediaPlaybackService.Stub.asInterface(obj);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With no service, every row hides its indicator on the next bind.
			playbackService = null;
		}
	};

	// Rebinding the rows moves the playing indicator.
	private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's content is not read; every track or play-state change simply rebinds
			// all rows.
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Local songs bound as the songs tab binds them, then the Dropbox songs by file name.
	 */
	private class TrackListAdapter extends BaseAdapter {
		private final LayoutInflater inflater = LayoutInflater.from(ListTrackActivity.this);
		/**
		 * Read once when the adapter is built in onCreate, and used for songs that have no artist
		 * or MediaStore's unknown marker.
		 */
		private final String unknownArtistName = getString(R.string.unknown_artist_name);

		@Override
		public int getCount() {
			// For example, 3 local songs plus 2 Dropbox paths give 5 rows.
			return tracks.size() + cloudPaths.size();
		}

		@Override
		public Object getItem(int position) {
			// The item is an AudioInfor for a local row and a String path for a Dropbox row, so
			// callers must check its type.
			return position < tracks.size() ? tracks.get(position) : cloudPaths.get(position - tracks.size());
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so it changes whenever loadTracks reorders or removes
			// rows.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder holder;
			// Only a new view is inflated and fitted with fonts. A recycled view brings its
			// RowHolder in the tag, which saves the lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.track_list_item_music, parent, false);
				holder = new RowHolder();
				holder.trackNameView = (TextView) convertView.findViewById(R.id.track_name);
				holder.artistView = (TextView) convertView.findViewById(R.id.track_artist);
				holder.durationView = (TextView) convertView.findViewById(R.id.duration);
				holder.playIndicatorView = (GifImageView) convertView.findViewById(R.id.play_indicator_gif);
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				holder.trackNameView.setTypeface(typeface);
				holder.artistView.setTypeface(typeface);
				holder.durationView.setTypeface(typeface);
				View div = convertView.findViewById(R.id.divide_child);
				// The divider may be absent from the layout, so it is hidden only when found.
				if (div != null)
					div.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (RowHolder) convertView.getTag();
			}

			if (position < tracks.size()) {
				bindTrack(holder, tracks.get(position));
			} else {
				String path = cloudPaths.get(position - tracks.size());
				holder.iconView.setImageResource(R.drawable.cloud);
				// Shows the name after the last '/': "/Music/song.mp3" shows "song.mp3". A path
				// without '/' shows whole, since -1 + 1 is 0.
				holder.trackNameView.setText(path.substring(path.lastIndexOf('/') + 1));
				holder.artistView.setText(R.string.list_dropbox_song);
				// A recycled row may come from a local song, so the duration and the indicator are
				// reset here.
				holder.durationView.setText("");
				holder.playIndicatorView.setVisibility(View.GONE);
			}
			return convertView;
		}

		private void bindTrack(RowHolder holder, AudioInfor infor) {
			Bitmap albumBitmap = PlaybackUtils.getAlbumArt(infor.getAlbumArt()).getAlbumBitmap();
			if (albumBitmap != null) {
				// A new 96-pixel icon is made on each bind unless the art is already that size.
				holder.iconView.setImageBitmap(BitmapUtils.createIconBitmap(albumBitmap));
			} else {
				holder.iconView.setImageResource(R.drawable.ic_music_df);
			}
			holder.trackNameView.setText(infor.getAudioName());
			// under a second leaves the duration blank
			int seconds = infor.getAudioDuration() / 1000;
			holder.durationView.setText(seconds == 0 ? "" : PlaybackUtils.formatTime(ListTrackActivity.this, seconds));
			String artist = infor.getAudioArtist();
			holder.artistView.setText(artist == null || artist.equals(MediaStore.UNKNOWN_STRING) ? unknownArtistName : artist);

			try {
				// Without a service the id is -1, which no song has.
				long currentId = playbackService != null ? playbackService.getAudioId() : -1L;
				// Ids are compared as strings: an audio id "42" matches a service id of 42.
				if (infor.getAudioId().equals(String.valueOf(currentId))) {
					holder.playIndicatorView.setVisibility(View.VISIBLE);
					// Reaching this line means the ids matched, so playbackService is not null
					// here.
					if (playbackService.isPlaying()) {
						holder.playIndicatorView.setImageResource(R.drawable.music_anim);
						// The cast relies on music_anim loading as an Animatable drawable.
						final Animatable animation = (Animatable) holder.playIndicatorView.getDrawable();
						// started on a later pass, once the new drawable is in place
						holder.playIndicatorView.post(new Runnable() {
							@Override
							public void run() {
								animation.start();
							}
						});
					} else {
						// When paused, the indicator shows a still frame instead of the animation.
						holder.playIndicatorView.setImageResource(R.drawable.music4);
					}
				} else {
					// Also clears an indicator left on a recycled view by the previous song.
					holder.playIndicatorView.setVisibility(View.GONE);
				}
			} catch (RemoteException e) {
				// On a remote failure the indicator keeps whatever state the recycled view had.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stored as the row view's tag and holds the views that getView looks up once per inflated
	 * row.
	 */
	private static class RowHolder {
		TextView trackNameView;
		TextView artistView;
		TextView durationView;
		GifImageView playIndicatorView;
		ImageView iconView;
	}
}
