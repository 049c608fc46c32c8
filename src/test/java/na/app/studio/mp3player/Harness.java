package na.app.studio.mp3player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import na.app.studio.mp3player.standin.MediaScannerReceiver;
import na.app.studio.mp3player.standin.MediaStoreProvider;

/**
 * What the phone gives the app, for the start run and the tests: the media store stand-in with a
 * few sample songs, MediaPlayer media info for them, the playback service bound for real, and a
 * Dropbox stand-in folder with sub-folders, songs and a text file.
 */
public class Harness {
	/**
	 * Durations are strings so each row stays one array; `setUp` parses them, so 201000 becomes
	 * the 3:21 a test expects.
	 */
	public static final String[][] SONGS = {
			// title, artist, album, duration ms
			{ "Evening Song", "Anna Bell", "First Light", "201000" },
			{ "Morning Light", "Anna Bell", "First Light", "185000" },
			{ "Night Train", "Anna Bell", "First Light", "242000" },
			{ "River Road", "Carl Dunn", "Road Trips", "174000" },
	};
	/** Media info by data source, so MediaPlayer can prepare the sample files. */
	private static final Map<String, Integer> durations = new ConcurrentHashMap<String, Integer>();
	public static File dropboxRoot;
	/**
	 * Created by Robolectric rather than started by an intent, and handed to every `bindService`
	 * for it.
	 */
	public static MediaPlaybackService service;

	public static Application setUp() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// Runs first, so singletons built below see this test's application and not a previous
		// one's.
		resetStatics();
		// The provider must exist under the `media` authority before the inserts below, or they
		// would have nowhere to go.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scan.addDataScheme("file");
		app.registerReceiver(new MediaScannerReceiver(), scan);
		// A source that was never registered still prepares, as a 60000 ms song with no prepare
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			Integer ms = durations.get(source.toString());
			return new ShadowMediaPlayer.MediaInfo(ms != null ? ms : 60000, 0);
		});
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		for (int i = 0; i < SONGS.length; i++) {
			// Each sample song is a real 2048-byte file named after its title, so the media-store
			// `DATA` path points at something on disk.
			File file = writeFile(new File(music, SONGS[i][0] + ".mp3"), 2048);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.TITLE, SONGS[i][0]);
			values.put(MediaStore.Audio.Media.ARTIST, SONGS[i][1]);
			values.put(MediaStore.Audio.Media.ALBUM, SONGS[i][2]);
			values.put(MediaStore.Audio.Media.DURATION, Integer.parseInt(SONGS[i][3]));
			values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
			app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			addMediaInfo(file, Integer.parseInt(SONGS[i][3]));
		}
		dropboxRoot = new File(app.getCacheDir(), "dropbox-root");
		addMediaInfo(writeFile(new File(dropboxRoot, "Blue Hour.mp3"), 4096), 150000);
		addMediaInfo(writeFile(new File(dropboxRoot, "Cold Water.mp3"), 4096), 160000);
		addMediaInfo(writeFile(new File(dropboxRoot, "Dust.mp3"), 4096), 170000);
		// No media info is registered for this file, since it is not a song.
		writeFile(new File(dropboxRoot, "notes.txt"), 100);
		// `writeFile` creates the missing `Live` parent directory.
		addMediaInfo(writeFile(new File(dropboxRoot, "Live/Encore.mp3"), 4096), 210000);
		new File(dropboxRoot, "Empty").mkdirs();
		System.setProperty("dropbox.standin.root", dropboxRoot.getAbsolutePath());

		// The binder from `onBind` is registered so an activity's `bindService` connects straight
		// to this instance, and tests can check its state.
		service = Robolectric.buildService(MediaPlaybackService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MediaPlaybackService.class), service.onBind(null));
		return app;
	}

	/**
	 * Robolectric keeps one class loader for all tests, so the app's singletons and static state
	 * would carry a previous test's context and files over.
	 */
	private static void resetStatics() {
		try {
			// The singleton's private `instance` field is nulled by reflection, so the next
			// `getInstance` builds a new store with the current context.
			java.lang.reflect.Field instance = com.na.dropbox.DataStore.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// DataStore.appDir is fixed at class load: a song downloaded there would outlive its test
		File appDir = new File(com.na.dropbox.DataStore.appDir);
		// Only plain files are removed; sub-directories of `appDir` are left in place.
		appDir.mkdirs();
		for (File file : appDir.listFiles()) {
			if (file.isFile()) {
				file.delete();
			}
		}
		// Playback state that `PlaybackUtils` keeps in statics, cleared so a pending sleep timer
		// or old service does not leak into the next test.
		PlaybackUtils.service = null;
		PlaybackUtils.sleepTimerEnd = 0;
	}

	/** Registers a file's duration with MediaPlayer, both as a path and as a file Uri. */
	public static void addMediaInfo(File file, int ms) {
		// The provider looks durations up by the data source's string. Path and Uri forms can
		// differ, for example for a name with a space, so all three spellings get the same
		// duration.
		durations.put(DataSource.toDataSource(file.getAbsolutePath()).toString(), ms);
		durations.put(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)).toString(), ms);
		durations.put(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("file://" + file.getAbsolutePath())).toString(), ms);
	}

	/**
	 * Creates or overwrites the file with `size` bytes cycling through 0..250, and returns it for
	 * chaining into `addMediaInfo`.
	 */
	public static File writeFile(File file, int size) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			for (int i = 0; i < size; i++) {
				out.write(i % 251);
			}
		} finally {
			out.close();
		}
		return file;
	}

	public static void idle() {
		// Runs what is due on the main looper now, without moving the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
