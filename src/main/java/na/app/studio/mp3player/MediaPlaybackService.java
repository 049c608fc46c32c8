/*
 * Owns a single MediaPlayer, which load creates and releasePlayer frees, plus fields that describe
 * the loaded song: audioId, path, trackName and artistName. readTags or openFile fills those
 * fields and clearTrack wipes them. The queue is an array of media store ids with queuePosition
 * pointing into it; open, setQueuePosition, next and prev move the position, and openCurrent loads
 * that song. The playing flag changes only through play, pause and stopPlayer, each of which
 * broadcasts PLAYSTATE_CHANGED when it flips. Clients in this process get the object itself
 * through Stub and call these methods directly.
 */
package na.app.studio.mp3player;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;

import java.util.Arrays;

/**
 * Plays a queue of the media store's audio ids, or one file opened by its path. Every change is
 * broadcast: META_CHANGED when the song changes, PLAYSTATE_CHANGED when it starts or stops,
 * QUEUE_CHANGED when the queue is replaced.
 */
public class MediaPlaybackService extends Service implements MediaPlayer.OnCompletionListener {
	/**
	 * Each broadcast carries only its action, so receivers read the new state back through the
	 * getters.
	 */
	public static final String META_CHANGED = "com.app.studio.mp3player.metachanged";
	public static final String PLAYSTATE_CHANGED = "com.app.studio.mp3player.playstatechanged";
	public static final String QUEUE_CHANGED = "com.app.studio.mp3player.queuechanged";

	/**
	 * readTags reads these by index, 0 to 3, so the order must stay in step with it.
	 */
	private static final String[] COLUMNS = new String[] {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST,
	};

	/**
	 * A single binder is returned to every binding, so all clients share this one service object.
	 */
	private final Stub binder = new Stub(this);
	private MediaPlayer player;
	/**
	 * Remembers whether start was called on the current player. A released player always leaves it
	 * false, through stopPlayer.
	 */
	private boolean playing;
	/**
	 * An empty queue with position -1 means there is no queue, which is the state an unknown file
	 * opened by path also produces.
	 */
	private long[] queue = new long[0];
	private int queuePosition = -1;
	// What is loaded in the player; audioId is -1 for a file the media store doesn't know
	private long audioId = -1;
	private String path;
	private String trackName;
	private String artistName;

	/**
	 * The binder hands the service itself to clients in this process.
	 */
	public static class Stub extends Binder {
		private final MediaPlaybackService service;

		Stub(MediaPlaybackService service) {
			this.service = service;
		}

		public static MediaPlaybackService asInterface(IBinder binder) {
			// A binder from another process is not a Stub, so the result is null there.
			return binder instanceof Stub ? ((Stub) binder).service : null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	private void notifyChange(String what) {
		sendBroadcast(new Intent(what));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Loads a file into a new player. Returns false, with nothing loaded, when it can't be read.
	 */
	private boolean load(String filePath) {
		// The old player is released first, so a failed load leaves no player at all.
		releasePlayer();
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setDataSource(filePath);
			// prepare is synchronous and blocks the caller until the file is ready or fails.
			mp.prepare();
		} catch (Exception e) {
			// The half-built player is released so a failed file holds nothing.
			mp.release();
			return false;
		}
		// The listener is set only on a player that loaded, so onCompletion always belongs to the
		// current song.
		mp.setOnCompletionListener(this);
		player = mp;
		return true;
	}

	/**
	 * Reads the song's tags from the media store. Returns false when it has no row for the
	 * selection.
	 */
	private boolean readTags(String selection, String[] args) {
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				COLUMNS, selection, args, null);
		if (c == null) {
			return false;
		}
		try {
			// Only the first matching row is used.
			if (!c.moveToFirst()) {
				return false;
			}
			// The indexes follow COLUMNS: id, data, title, artist.
			audioId = c.getLong(0);
			path = c.getString(1);
			trackName = c.getString(2);
			artistName = c.getString(3);
			return true;
		} finally {
			c.close();
		}
	}

	private void clearTrack() {
		audioId = -1;
		path = null;
		trackName = null;
		artistName = null;
	}

	/**
	 * Loads the song at queuePosition. A song that can't be opened leaves nothing loaded.
	 */
	private void openCurrent() {
		// Stopping first means a PLAYSTATE_CHANGED for the old song comes before the META_CHANGED
		// for the new one.
		stopPlayer();
		clearTrack();
		// An out-of-range position or an id with no row leaves the track cleared and the player
		// null, so the play that follows does nothing.
		if (queuePosition >= 0 && queuePosition < queue.length
				&& readTags(MediaStore.Audio.Media._ID + " = ?", new String[] { String.valueOf(queue[queuePosition]) })) {
			// The file path comes from the store row just read.
			if (!load(path)) {
				clearTrack();
			}
		}
		// Sent even when loading failed, so screens switch to the no-song state.
		notifyChange(META_CHANGED);
	}

	private void stopPlayer() {
		releasePlayer();
		if (playing) {
			playing = false;
			notifyChange(PLAYSTATE_CHANGED);
		}
	}

	/**
	 * Opens one file by its path. A file the media store knows becomes a one-song queue; another
	 * one plays with an empty queue and its file name as the title.
	 */
	public void openFile(String filePath) throws RemoteException {
		stopPlayer();
		clearTrack();
		// On a match, readTags has already set audioId, the title and the artist from the store's
		// row.
		if (readTags(MediaStore.Audio.Media.DATA + " = ?", new String[] { filePath })) {
			queue = new long[] { audioId };
			queuePosition = 0;
		} else {
			queue = new long[0];
			queuePosition = -1;
			path = filePath;
			// For /sdcard/Music/song.mp3 the title becomes song.mp3; the artist stays null and
			// audioId stays -1.
			trackName = new java.io.File(filePath).getName();
		}
		// The file is loaded from the given path in both cases.
		if (!load(filePath)) {
			clearTrack();
		}
		notifyChange(META_CHANGED);
	}

	/**
	 * Replaces the queue and plays it from position.
	 */
	public void open(long[] list, int position) throws RemoteException {
		// The queue is a copy, so later changes to the caller's array don't reach it.
		queue = Arrays.copyOf(list, list.length);
		// The position is not checked here; openCurrent leaves nothing loaded when it is out of
		// range.
		queuePosition = position;
		notifyChange(QUEUE_CHANGED);
		openCurrent();
		play();
	}

	public long[] getQueue() throws RemoteException {
		// A copy, so callers cannot change the live queue.
		return Arrays.copyOf(queue, queue.length);
	}

	public int getQueuePosition() throws RemoteException {
		return queuePosition;
	}

	/**
	 * Plays the song at that place of the queue; a place outside it is ignored.
	 */
	public void setQueuePosition(int pos) throws RemoteException {
		if (pos >= 0 && pos < queue.length) {
			queuePosition = pos;
			openCurrent();
			play();
		}
	}

	public boolean isPlaying() throws RemoteException {
		return playing;
	}

	/**
	 * Starts the loaded song, loading the queue's current one first if the player was stopped.
	 */
	public void play() throws RemoteException {
		// After stop or the end of the queue the player is null but the path is kept, so the song
		// loads again from its start.
		if (player == null && path != null) {
			if (!load(path)) {
				return;
			}
		}
		if (player != null && !playing) {
			player.start();
			playing = true;
			notifyChange(PLAYSTATE_CHANGED);
		}
	}

	public void pause() throws RemoteException {
		if (player != null && playing) {
			// The player is kept, so the next play resumes at the same place, unlike stop.
			player.pause();
			playing = false;
			notifyChange(PLAYSTATE_CHANGED);
		}
	}

	/**
	 * Stops and unloads the player; the song stays current, so play() starts it again.
	 */
	public void stop() throws RemoteException {
		stopPlayer();
	}

	/**
	 * The next song of the queue, the first after the last.
	 */
	public void next() throws RemoteException {
		if (queue.length > 0) {
			// With 3 songs, position 2 wraps to 0. Position -1 also gives 0, the first song.
			queuePosition = (queuePosition + 1) % queue.length;
			openCurrent();
			play();
		}
	}

	/**
	 * The previous song of the queue, the last before the first.
	 */
	public void prev() throws RemoteException {
		if (queue.length > 0) {
			// With 3 songs, position 0 goes to 2, and so does -1.
			queuePosition = queuePosition > 0 ? queuePosition - 1 : queue.length - 1;
			openCurrent();
			play();
		}
	}

	/**
	 * At a song's end the queue goes on; after its last song playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			// With 3 songs, finishing position 0 or 1 moves on, while finishing position 2 stops.
			// A file opened outside the queue (position -1) also stops.
			if (queuePosition >= 0 && queuePosition < queue.length - 1) {
				next();
			} else {
				// The finished song stays current with its player released, so play() starts it
				// over.
				stopPlayer();
			}
		} catch (RemoteException e) {
			stopPlayer();
		}
	}

	public long getAudioId() throws RemoteException {
		return audioId;
	}

	public String getPath() throws RemoteException {
		return path;
	}

	public String getTrackName() throws RemoteException {
		return trackName;
	}

	public String getArtistName() throws RemoteException {
		return artistName;
	}

	/** Milliseconds played, 0 with nothing loaded. */
	public long position() throws RemoteException {
		// MediaPlayer reports an int in milliseconds, widened to long here.
		return player != null ? player.getCurrentPosition() : 0;
	}

	/** Length in milliseconds, 0 with nothing loaded. */
	public long duration() throws RemoteException {
		return player != null ? player.getDuration() : 0;
	}

	public long seek(long pos) throws RemoteException {
		if (player == null) {
			return 0;
		}
		// The position is in milliseconds and is cast to int, as seekTo requires.
		player.seekTo((int) pos);
		return pos;
	}
}
