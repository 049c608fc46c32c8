/*
 * Keeps static state that many screens share. service is set by the connection that bindToService
 * builds, and is cleared by a real disconnect or by the last unbind. appContext is captured on
 * each bind and used by the helpers that take no context (getAlbumArt, getQueueTracks, loadTracks,
 * refreshQueue), so those give empty results before any binding. queryTracks turns media store
 * rows into AudioInfor, tracksById puts them in a requested id order, and grouping works over
 * MainMusicActivity.trackList, which handleMediaScan refills. RemoteException from the service is
 * swallowed, leaving the default result.
 */
package na.app.studio.mp3player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.na.android.slidingtabs.MainMusicActivity;
import com.na.dropbox.DataStore;
import com.na.playlist.PlaylistDatabase;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.utils.CustomDialog;

/**
 * Static helpers around the playback service and the media store.
 */
public class PlaybackUtils {
	/** The bound playback service, null until a binding connects. */
	public static MediaPlaybackService service;
	/** When the sleep timer fires, in ms since the epoch; 0 when it is off. */
	public static long sleepTimerEnd = 0;

	/**
	 * The album id is appended to this to reach one album's art.
	 */
	private static final Uri ARTWORK_URI = Uri.parse("content://media/external/audio/albumart");
	/**
	 * queryTracks reads these by index, 0 to 6. ALBUM_ID comes last and becomes AudioInfor's album
	 * art key.
	 */
	private static final String[] TRACK_COLUMNS = new String[] {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.ALBUM_ID,
	};
	/**
	 * The application context rather than the activity, so it stays usable after the binding
	 * activity is gone.
	 */
	private static Context appContext;
	/**
	 * One entry per live binding. Each bindToService makes its own wrapper key, so two bindings
	 * from one activity stay apart.
	 */
	private static final HashMap<Context, ServiceConnection> connections = new HashMap<Context, ServiceConnection>();
	/**
	 * On the main looper, so the timer's pause runs on the main thread, like the service calls
	 * from the screens.
	 */
	private static final Handler sleepHandler = new Handler(Looper.getMainLooper());
	private static final Runnable sleepTask = new Runnable() {
		@Override
		public void run() {
			// Cleared before the pause, because the pause broadcasts PLAYSTATE_CHANGED and the
			// now-playing screen then reads this to switch the timer icon off.
			sleepTimerEnd = 0;
			try {
				// Does nothing when no binding is connected or nothing is playing.
				if (service != null && service.isPlaying()) {
					service.pause();
				}
			} catch (RemoteException e) {
			}
		}
	};

	/**
	 * Token of one binding; pass it to unbindFromService.
	 */
	public static class ServiceBinding {
		/**
		 * Used both to find the binding's connection and to unbind through the same wrapper that
		 * bound.
		 */
		private final ContextWrapper wrapped;

		ServiceBinding(ContextWrapper wrapped) {
			this.wrapped = wrapped;
		}
	}

	/**
	 * Album art loaded for one album id; the bitmap is null when the album has none.
	 */
	public static class AlbumArt {
		private final Bitmap albumBitmap;

		AlbumArt(Bitmap albumBitmap) {
			this.albumBitmap = albumBitmap;
		}

		public Bitmap getAlbumBitmap() {
			return albumBitmap;
		}
	}

	/**
	 * Starts and binds the playback service. The connection first sets service, then tells the
	 * caller's callback.
	 */
	public static ServiceBinding bindToService(Context context, final ServiceConnection callback) {
		appContext = context.getApplicationContext();
		ContextWrapper wrapper = new ContextWrapper(context);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Set before the caller is told, so code in the caller's callback can already use
				// PlaybackUtils.service.
				service = MediaPlaybackService.Stub.asInterface(binder);
				if (callback != null) {
					callback.onServiceConnected(name, binder);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Our own unbind (already out of connections) loses no service; some hosts call this for it.
				if (!connections.containsValue(this)) {
					return;
				}
				if (callback != null) {
					callback.onServiceDisconnected(name);
				}
				// Cleared after the caller's callback runs.
				service = null;
			}
		};
		Intent intent = new Intent(context, MediaPlaybackService.class);
		// The service is also started, so it keeps running after the last client unbinds.
		wrapper.startService(intent);
		// Recorded only when the bind succeeds. A failed bind returns null, which
		// unbindFromService accepts.
		if (wrapper.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connections.put(wrapper, connection);
			return new ServiceBinding(wrapper);
		}
		return null;
	}

	/**
	 * The last binding to go also clears service.
	 */
	public static void unbindFromService(ServiceBinding binding) {
		if (binding == null) {
			return;
		}
		// Removed before unbindService, so a disconnect callback from this unbind fails the
		// containsValue check and is ignored.
		ServiceConnection connection = connections.remove(binding.wrapped);
		// A second unbind with the same token finds nothing and returns here.
		if (connection == null) {
			return;
		}
		binding.wrapped.unbindService(connection);
		if (connections.isEmpty()) {
			service = null;
		}
	}

	/**
	 * "m:ss" under an hour, "h:mm:ss" from an hour on.
	 */
	public static String formatTime(Context context, long secs) {
		if (secs < 3600) {
			// 125 seconds gives 2:05, and 3725 seconds gives 1:02:05.
			return String.format("%d:%02d", secs / 60, secs % 60);
		}
		return String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
	}

	private static Bitmap loadArtwork(Context context, long albumId, BitmapFactory.Options opts) {
		// A null context happens when helpers use appContext before any binding; a negative id has
		// no art.
		if (context == null || albumId < 0) {
			return null;
		}
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(ARTWORK_URI, albumId));
			// decodeStream gives null for data it cannot decode, and null opts use the default
			// decoding.
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (Exception e) {
			// no art for this album
			return null;
		} finally {
			// Closed in finally, so a stream that failed to decode is still closed.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static AlbumArt getAlbumArt(String albumArtKey) {
		Bitmap bitmap = null;
		try {
			// A null or non-numeric key throws NumberFormatException and yields an AlbumArt with a
			// null bitmap.
			bitmap = loadArtwork(appContext, Long.parseLong(albumArtKey), null);
		} catch (NumberFormatException e) {
		}
		return new AlbumArt(bitmap);
	}

	public static Drawable getArtwork(Context context, long albumId, Drawable defaultArtwork, BitmapFactory.Options opts) {
		Bitmap bitmap = loadArtwork(context, albumId, opts);
		// The caller's default stands in when the album has no art.
		return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : defaultArtwork;
	}

	public static boolean isInvalidList(List<AudioInfor> list) {
		return list == null || list.isEmpty();
	}

	/**
	 * Makes the list the service's queue and plays it from position.
	 */
	public static void playAll(Context context, List<AudioInfor> list, int position) {
		// Without a bound service or songs, nothing is queued.
		if (service == null || isInvalidList(list)) {
			return;
		}
		long[] ids = new long[list.size()];
		for (int i = 0; i < ids.length; i++) {
			// Each song's id text is parsed back to the long the queue holds.
			ids[i] = Long.parseLong(list.get(i).getAudioId());
		}
		try {
			// The position is passed on unchecked; the service loads nothing when it is out of
			// range.
			service.open(ids, position);
		} catch (RemoteException e) {
		}
	}

	private static List<AudioInfor> queryTracks(Context context, String selection, String[] args, String order) {
		List<AudioInfor> tracks = new ArrayList<AudioInfor>();
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				TRACK_COLUMNS, selection, args, order);
		if (c == null) {
			// A null cursor gives an empty list, not null.
			return tracks;
		}
		try {
			while (c.moveToNext()) {
				// The indexes follow TRACK_COLUMNS, and the album id goes in as the album art key.
				tracks.add(new AudioInfor(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
						c.getString(4), c.getInt(5), c.getString(6)));
			}
		} finally {
			c.close();
		}
		return tracks;
	}

	/**
	 * The songs with these ids, in the order of the ids; ids the media store lacks are left out.
	 */
	private static List<AudioInfor> tracksById(Context context, List<String> ids) {
		List<AudioInfor> result = new ArrayList<AudioInfor>();
		// With no context or no ids, an empty list is returned without querying.
		if (context == null || ids.isEmpty()) {
			return result;
		}
		StringBuilder in = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
		for (int i = 0; i < ids.size(); i++) {
			// Three ids give _id IN (?,?,?), with the ids bound as arguments.
			in.append(i == 0 ? "?" : ",?");
		}
		in.append(")");
		Map<String, AudioInfor> byId = new HashMap<String, AudioInfor>();
		// The query returns rows in the store's order, so they are collected by id to be reordered
		// below.
		for (AudioInfor track : queryTracks(context, in.toString(), ids.toArray(new String[0]), null)) {
			byId.put(track.getAudioId(), track);
		}
		// Ids 7, 3, 9 with 3 missing give the songs 7 and 9 in that order; a repeated id adds the
		// same song again.
		for (String id : ids) {
			if (byId.containsKey(id)) {
				result.add(byId.get(id));
			}
		}
		return result;
	}

	/** Every song of the media store, by title. */
	public static List<AudioInfor> queryAllTracks(Context context) {
		return queryTracks(context, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
	}

	public static List<AudioInfor> getQueueTracks() {
		List<String> ids = new ArrayList<String>();
		if (service != null) {
			try {
				// getQueue returns a copy; its ids become text to match the store's id strings.
				for (long id : service.getQueue()) {
					ids.add(String.valueOf(id));
				}
			} catch (RemoteException e) {
			}
		}
		return tracksById(appContext, ids);
	}

	/** Tells the queue views that the service's queue changed. */
	public static void refreshQueue() {
		if (appContext != null) {
			// The same action the service sends, so queue views handle both alike.
			appContext.sendBroadcast(new Intent(MediaPlaybackService.QUEUE_CHANGED));
		}
	}

	public static boolean isCurrentTrack(Context context, String path) {
		try {
			// False when nothing is bound or no path is given.
			return service != null && path != null && path.equals(service.getPath());
		} catch (RemoteException e) {
			return false;
		}
	}

	/**
	 * Groups MainMusicActivity.trackList by album (id: the album id) or by artist (id: the
	 * artist's name), in the order the songs come.
	 */
	private static List<AlbumOrArtistInfor> group(boolean byArtist) {
		// Groups keep the order in which each was first seen: songs from albums X, Y, X give X
		// with two songs, then Y with one.
		LinkedHashMap<String, AlbumOrArtistInfor> groups = new LinkedHashMap<String, AlbumOrArtistInfor>();
		List<AudioInfor> tracks = MainMusicActivity.trackList;
		if (tracks != null) {
			for (AudioInfor track : tracks) {
				String name = byArtist ? track.getAudioArtist() : track.getAudioAlbum();
				// Albums are keyed by album id, so two albums that share a name stay apart;
				// artists are keyed by name.
				String id = byArtist ? name : track.getAlbumArt();
				AlbumOrArtistInfor group = groups.get(id);
				if (group == null) {
					group = new AlbumOrArtistInfor(id, name);
					groups.put(id, group);
				}
				// Groups hold the same AudioInfor objects as trackList, not copies.
				group.getListAudioChild().add(track);
			}
		}
		return new ArrayList<AlbumOrArtistInfor>(groups.values());
	}

	public static List<AlbumOrArtistInfor> getAlbums() {
		return group(false);
	}

	public static List<AlbumOrArtistInfor> getArtists() {
		return group(true);
	}

	/**
	 * Playlist entries are "path;id"; the "-1" row that marks the playlist is no song.
	 */
	public static List<AudioInfor> loadTracks(List<String> entries) {
		List<String> ids = new ArrayList<String>();
		if (entries != null) {
			for (String entry : entries) {
				// For the entry /sdcard/a.mp3;42 the id is 42.
				String[] parts = entry.split(";");
				// An entry that does not split into exactly two parts is skipped, as is the marker
				// row.
				if (parts.length == 2 && !parts[0].equals("-1")) {
					ids.add(parts[1]);
				}
			}
		}
		return tracksById(appContext, ids);
	}

	/**
	 * Deletes the songs' files and media store rows. True when any row went.
	 */
	public static boolean deleteTracks(Context context, List<AudioInfor> tracks) {
		ContentResolver resolver = context.getContentResolver();
		int deleted = 0;
		for (AudioInfor track : tracks) {
			// Counts the store rows removed.
			deleted += resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Audio.Media._ID + " = ?", new String[] { track.getAudioId() });
			if (track.getAudioPath() != null) {
				// The file is deleted whether or not a store row was removed.
				new File(track.getAudioPath()).delete();
			}
		}
		if (deleted > 0) {
			// The plural form and the number in the text both follow the number of removed rows.
			String message = context.getResources().getQuantityString(R.plurals.NNNtracksdeleted, deleted, deleted);
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		return deleted > 0;
	}

	public static void setRingtone(Context context, long id) {
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
		// The system ringtone becomes the song's content Uri as text, the store's audio Uri with
		// the id appended.
		Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, uri.toString());
		Toast.makeText(context, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks for a playlist name (the suggested one when the field is left empty), creates the
	 * playlist with its "-1" marker row and hands the name to onCreated.
	 */
	private static void askPlaylistName(final Activity activity, final boolean refresh, final PlaylistCreated onCreated) {
		final CustomDialog dialog = new CustomDialog(activity, "SHOW_DIALOG_CREATE_PLAYLIST");
		dialog.setPositiveAction(null, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText input = dialog.getPlaylistNameInput();
				// Because of the trim, a name of only spaces counts as empty and the hint is used.
				String name = input.getText().toString().trim();
				if (name.length() == 0) {
					name = input.getHint().toString();
				}
				PlaylistDatabase db = DataStore.getInstance(activity).getDatabase();
				// The marker row is written before the songs, and loadTracks skips it.
				db.addPlaylistAudio(name, "-1", "-1");
				onCreated.created(db, name);
				if (refresh && activity instanceof MainMusicActivity) {
					((MainMusicActivity) activity).refreshPlaylists();
				}
				// The dialog closes only after the playlist has been written.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private interface PlaylistCreated {
		void created(PlaylistDatabase db, String name);
	}

	public static void addToNewPlaylist(final Activity activity, final List<AudioInfor> tracks, boolean refresh) {
		askPlaylistName(activity, refresh, new PlaylistCreated() {
			@Override
			public void created(PlaylistDatabase db, String name) {
				for (AudioInfor track : tracks) {
					// Each entry stores the song's path and id, which loadTracks later splits
					// apart.
					db.addPlaylistAudio(name, track.getAudioPath(), track.getAudioId());
				}
				String message = activity.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist,
						tracks.size(), tracks.size());
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A new playlist, holding the Dropbox file at cloudPath when it is not null.
	 */
	public static void createPlaylist(final Activity activity, final String cloudPath, boolean refresh) {
		askPlaylistName(activity, refresh, new PlaylistCreated() {
			@Override
			public void created(PlaylistDatabase db, String name) {
				if (cloudPath != null) {
					db.addCloudFile(name, cloudPath);
				}
				Toast.makeText(activity, R.string.playlist_created_message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A media scan changes the library: the song list is read again, in place.
	 */
	public static void handleMediaScan(Context context) {
		if (MainMusicActivity.trackList != null) {
			// The query runs before the clear, and the same list object is refilled, so every
			// holder of trackList sees the new songs.
			List<AudioInfor> tracks = queryAllTracks(context);
			MainMusicActivity.trackList.clear();
			MainMusicActivity.trackList.addAll(tracks);
		}
	}

	/**
	 * stop stops the service's playback; notify tells the screens to show the play state again.
	 */
	public static void updatePlaybackState(Context context, boolean stop, boolean notify) {
		if (stop && service != null) {
			try {
				// stop keeps the song current, so a later play starts it from the beginning.
				service.stop();
			} catch (RemoteException e) {
			}
		}
		if (notify) {
			// Sent here even when the service's state did not change, so the screens redraw
			// anyway.
			context.sendBroadcast(new Intent(MediaPlaybackService.PLAYSTATE_CHANGED));
		}
	}

	/**
	 * Pauses the service after that many minutes; a new timer replaces the old one.
	 */
	public static void startSleepTimer(int min) {
		// Removing the old task first leaves at most one timer waiting. 30 minutes gives 30 * 60 *
		// 1000 = 1800000 ms.
		sleepHandler.removeCallbacks(sleepTask);
		sleepHandler.postDelayed(sleepTask, min * 60 * 1000L);
	}

	public static void cancelSleepTimer() {
		sleepHandler.removeCallbacks(sleepTask);
	}

	/**
	 * The toolbar becomes the screen's action bar, titled with its label; its back arrow closes
	 * the screen.
	 */
	public static void setupToolbar(final Activity activity, int toolbarId) {
		Toolbar toolbar = (Toolbar) activity.findViewById(toolbarId);
		// Uses the framework Toolbar and setActionBar, so this is the activity's own action bar,
		// not a support one.
		activity.setActionBar(toolbar);
		toolbar.setTitle(activity.getTitle());
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * The action bar's subtitle names the song the service holds.
	 */
	public static void refreshStatus(Activity activity) {
		if (activity.getActionBar() == null) {
			return;
		}
		String title = null;
		try {
			if (service != null) {
				title = service.getTrackName();
			}
		} catch (RemoteException e) {
		}
		// A null title clears the subtitle.
		activity.getActionBar().setSubtitle(title);
	}

	/**
	 * With nothing playing the subtitle says so.
	 */
	public static void checkPlayback(Activity activity) {
		boolean playing = false;
		try {
			playing = service != null && service.isPlaying();
		} catch (RemoteException e) {
		}
		// While something plays, the subtitle is left as it is.
		if (!playing && activity.getActionBar() != null) {
			activity.getActionBar().setSubtitle(R.string.nothing_playing);
		}
	}

	/**
	 * The ad view, added at the bottom of the screen's content.
	 */
	public static AdView createAdView(Activity activity) {
		AdView adView = new AdView(activity);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Added with no layout params, so the content view's default params apply.
		content.addView(adView);
		return adView;
	}
}
