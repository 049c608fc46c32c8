/*
 * Exercises MainActivity, the Dropbox screen, opened from the launcher or for a caller, on the
 * folder under Harness.dropboxRoot. AsyncTask work is queued in tasks instead of run, so a test
 * can check the screen while a listing or download is pending; settle() then runs the queue in
 * order and idles the looper after each task, including tasks queued meanwhile. Signing in is the
 * login tap followed by a pause and resume of the same controller. Names are read from the list's
 * adapter, while icons, progress bars and buttons come from laid-out row views.
 */
package com.na.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.android.AndroidAuthSession;
import com.na.android.slidingtabs.MainMusicActivity;
import com.na.slidingtabs.AddSongsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import na.app.studio.mp3player.AudioStreamPreview;
import na.app.studio.mp3player.Harness;
import na.app.studio.mp3player.MediaPlaybackActivity;
import na.app.studio.mp3player.R;

/** The Dropbox screen, opened from the launcher, on the Dropbox stand-in folder of Harness. */
@RunWith(RobolectricTestRunner.class)
public class DropboxScreenTest {
	/**
	 * The root listing in screen order: folders first, then songs by name.
	 */
	private static final List<String> ROOT = Arrays.asList("Empty", "Live", "Blue Hour.mp3",
			"Cold Water.mp3", "Dust.mp3");
	/** Background work of AsyncTasks, run by settle(). */
	private final List<Runnable> tasks = new ArrayList<Runnable>();
	/**
	 * Kept so a test can pause and resume the same screen instance.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity screen;

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		// Background work is stored rather than run, until settle() runs it.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	@After
	public void tearDown() {
		// The player is a static field of AudioStreamPreview, so a stream started by one test
		// would carry into the next without this.
		AudioStreamPreview.releasePlayer();
	}

	private void settle() {
		Harness.idle();
		while (!tasks.isEmpty()) {
			// Oldest first; each task's results reach the screen only once the looper is idled
			// right after it.
			tasks.remove(0).run();
			Harness.idle();
		}
	}

	private void openFromLauncher() {
		// The Dropbox screen is started by the launcher's own button, so it gets the intent the
		// launcher builds.
		Activity launcher = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
		Harness.idle();
		launcher.findViewById(R.id.btn_open_dropbox).performClick();
		controller = Robolectric.buildActivity(MainActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		// With a saved token the first listing task is queued on create and runs here.
		settle();
	}

	/** Taps login; pause and resume stand for the return from the sign-in screen. */
	private void logIn() {
		openFromLauncher();
		screen.findViewById(R.id.loginBtn).performClick();
		controller.pause().resume();
		settle();
	}

	private List<String> rows() {
		ListView list = screen.findViewById(R.id.listView_File);
		List<String> names = new ArrayList<String>();
		// Read from the adapter, so rows not laid out are included; a list without an adapter
		// gives no names.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((FileDropBox) list.getAdapter().getItem(i)).getmFileName());
		return names;
	}

	private View row(String name) {
		ListView list = screen.findViewById(R.id.listView_File);
		// Lays the list out so its rows exist as children to search.
		list.measure(1000, 3000);
		list.layout(0, 0, 1000, 3000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.tv_file_name)).getText().toString().equals(name))
				return row;
		}
		// Matches the shown file name exactly; a missing name fails the test.
		throw new AssertionError("no row " + name);
	}

	private int icon(String name, int id) {
		// The resource id the row's ImageView drawable was made from, as the shadow recorded it.
		return shadowOf(((ImageView) row(name).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void tap(String name, int id) {
		(id == 0 ? row(name) : row(name).findViewById(id)).performClick();
		Harness.idle();
	}

	private String title() {
		return ((TextView) screen.findViewById(R.id.bar_title)).getText().toString();
	}

	private int shown(int id) {
		return screen.findViewById(id).getVisibility();
	}

	/** The message of the dialog on screen (then closed), or null. */
	private String dialogMessage() {
		// getLatestDialog keeps returning a dismissed dialog, hence the isShowing check;
		// dismissing here means the next call gives null unless a new dialog opens.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		dialog.dismiss();
		return ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
	}

	private String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private void noNetwork() {
		// With no active network info the screen treats the phone as offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void logIn_forCaller_thenWithSavedToken() {
		Activity caller = Robolectric.buildActivity(AddSongsActivity.class).setup().get();
		// AddSongsActivity starts the Dropbox screen for a result; its intent opens the screen as
		// a sign-in for that caller.
		Intent asked = shadowOf(caller).getNextStartedActivityForResult().intent;
		screen = Robolectric.buildActivity(MainActivity.class, asked).setup().get();
		// Backing out before sign-in finishes the screen with RESULT_CANCELED.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		controller = Robolectric.buildActivity(MainActivity.class, asked).setup();
		screen = controller.get();
		assertEquals(View.VISIBLE, shown(R.id.login_layout));
		screen.findViewById(R.id.loginBtn).performClick();
		controller.pause().resume();
		settle();
		assertTrue(screen.isFinishing());
		// A sign-in for a caller finishes at once with RESULT_OK and saves the token in
		// dropbox_prefs.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertNotNull(screen.getSharedPreferences("dropbox_prefs", 0).getString("YOUR_APP_SECRET", null));
		controller.pause().stop().destroy(); // as the phone does with a finished screen

		// A second start: the saved token lists at once, no sign-in; notes.txt is not shown.
		openFromLauncher();
		assertEquals(View.GONE, shown(R.id.login_layout));
		assertEquals(ROOT, rows());
		assertEquals("Dropbox", title());
	}

	@Test
	public void openFolder_andBackUp() {
		logIn();
		tap("Live", 0);
		// The tap queues the listing of Live; settle() runs it, and only then are its rows shown.
		settle();
		assertEquals("Live", title());
		assertEquals(View.VISIBLE, shown(R.id.btn_bar_back));
		assertEquals(Arrays.asList("Encore.mp3"), rows());

		// No settle: going up shows the root rows at once, from the listing already held.
		screen.findViewById(R.id.btn_bar_back).performClick();
		assertEquals("Dropbox", title());
		assertEquals(View.GONE, shown(R.id.btn_bar_back));
		assertEquals(ROOT, rows());

		tap("Live", 0);
		settle();
		// The back key inside a folder goes up to the root and leaves the screen open.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("Dropbox", title());
		assertEquals(ROOT, rows());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void refresh_listsAgain_orShowsNetworkError() throws Exception {
		logIn();
		new File(Harness.dropboxRoot, "Dust.mp3").delete();
		Harness.writeFile(new File(Harness.dropboxRoot, "Alpha.mp3"), 10);
		screen.findViewById(R.id.btn_bar_refresh).performClick();
		settle();
		// The new listing has Alpha.mp3 among the songs by name and Dust.mp3 gone.
		assertEquals(Arrays.asList("Empty", "Live", "Alpha.mp3", "Blue Hour.mp3", "Cold Water.mp3"), rows());

		noNetwork();
		screen.findViewById(R.id.btn_bar_refresh).performClick();
		// Offline, refresh shows the network error dialog at once, without queuing a task.
		assertEquals(text(R.string.err_network), dialogMessage());
	}

	@Test
	public void refresh_beforeLogin_isIgnored() {
		openFromLauncher();
		// Before sign-in, refresh leaves the login layout in place and does not close the screen.
		screen.findViewById(R.id.btn_bar_refresh).performClick();
		settle();
		assertEquals(View.VISIBLE, shown(R.id.login_layout));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void signOut_stopsPlaybackAndUnlinks() throws Exception {
		logIn();
		// A local song is playing so the test can see that signing out stops it.
		Harness.service.openFile(new File(Environment.getExternalStorageDirectory(), "Music/Night Train.mp3").getPath());
		Harness.service.play();
		screen.findViewById(R.id.btn_bar_signout).performClick();
		assertEquals(View.VISIBLE, shown(R.id.logout_layout));
		// Back closes only the sign-out panel; the screen stays open.
		screen.onBackPressed();
		assertEquals(View.GONE, shown(R.id.logout_layout));
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.btn_bar_signout).performClick();
		screen.findViewById(R.id.logoutBtn).performClick();
		Harness.idle();
		assertFalse(Harness.service.isPlaying());
		assertNull(((AndroidAuthSession) DataStore.getInstance(null).getDropboxApi().a()).e());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void download_showsProgressThenLocalCopy_orError() throws Exception {
		logIn();
		tap("Dust.mp3", R.id.btn_download);
		// The progress bar shows while the download task is still queued.
		assertEquals(View.VISIBLE, row("Dust.mp3").findViewById(R.id.progress_download).getVisibility());
		settle();
		assertEquals(R.drawable.cloud, icon("Dust.mp3", R.id.btn_download));
		// After settle the icon turns to cloud and the copy in DataStore.appDir equals the server
		// file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(Harness.dropboxRoot, "Dust.mp3").toPath()),
				Files.readAllBytes(new File(DataStore.appDir, "Dust.mp3").toPath()));
		assertNull(dialogMessage());

		// The source vanishes from the server: the partial file goes, the error shows.
		new File(Harness.dropboxRoot, "Cold Water.mp3").delete();
		tap("Cold Water.mp3", R.id.btn_download);
		settle();
		// A failed download leaves no file in DataStore.appDir.
		assertFalse(new File(DataStore.appDir, "Cold Water.mp3").exists());
		assertEquals(text(R.string.download_file_error), dialogMessage());

		noNetwork();
		tap("Blue Hour.mp3", R.id.btn_download);
		// Offline, the download tap shows the network error with no task queued.
		assertEquals(text(R.string.err_network), dialogMessage());
	}

	@Test
	public void downloadedSong_playsThroughService_rowOpensNowPlaying() throws Exception {
		logIn();
		tap("Dust.mp3", R.id.btn_download);
		settle();
		String local = new File(DataStore.appDir, "Dust.mp3").getAbsolutePath();

		// A downloaded song plays through the service from the local copy, and the button toggles
		// between the pause and play icons.
		tap("Dust.mp3", R.id.btn_play);
		assertTrue(Harness.service.isPlaying());
		assertEquals(local, Harness.service.getPath());
		assertEquals(R.drawable.pause, icon("Dust.mp3", R.id.btn_play));
		tap("Dust.mp3", R.id.btn_play);
		assertFalse(Harness.service.isPlaying());
		assertEquals(R.drawable.play, icon("Dust.mp3", R.id.btn_play));

		tap("Dust.mp3", 0);
		// The row tap opens the now-playing screen on the local file's Uri, and building it keeps
		// the same path playing.
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaPlaybackActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(local)), started.getData());
		Robolectric.buildActivity(MediaPlaybackActivity.class, started).setup();
		Harness.idle();
		assertTrue(Harness.service.isPlaying());
		assertEquals(local, Harness.service.getPath());
	}

	@Test
	public void songNotDownloaded_streams_rowOpensStreamPlayer() throws Exception {
		logIn();
		tap("Blue Hour.mp3", R.id.btn_play);
		// The player is a private static field, read by reflection because nothing else exposes
		// whether the stream is playing.
		java.lang.reflect.Field player = AudioStreamPreview.class.getDeclaredField("player");
		player.setAccessible(true);
		assertTrue(((android.media.MediaPlayer) player.get(null)).isPlaying());
		// Streaming uses AudioStreamPreview's player only; the service stays idle.
		assertFalse(Harness.service.isPlaying());
		assertEquals(R.drawable.pause, icon("Blue Hour.mp3", R.id.btn_play));

		tap("Blue Hour.mp3", 0);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(AudioStreamPreview.class.getName(), started.getComponent().getClassName());
		// The stream player gets the file's path under Harness.dropboxRoot as data and the Dropbox
		// path as an extra.
		assertEquals(Uri.fromFile(new File(Harness.dropboxRoot, "Blue Hour.mp3")).getPath(),
				started.getData().getPath());
		assertEquals("/Blue Hour.mp3", started.getStringExtra("DROPBOX_FILE_PATH"));

		noNetwork();
		tap("Cold Water.mp3", R.id.btn_play);
		assertEquals(text(R.string.err_network), dialogMessage());
		// Offline, the play icon stays on play after the error.
		assertEquals(R.drawable.play, icon("Cold Water.mp3", R.id.btn_play));
	}

	@Test
	public void dataStore_childListingAndParentPaths() {
		DataStore store = DataStore.getInstance(RuntimeEnvironment.getApplication());
		store.addFile(new FileDropBox("b.mp3", "/Live/b.mp3", "/Live/", false, 1));
		// The parent "/live/" differs only in case from "/Live/", yet A.mp3 still lists among
		// Live's children below.
		store.addFile(new FileDropBox("A.mp3", "/Live/A.mp3", "/live/", false, 1));
		store.addFile(new FileDropBox("Zed", "/Live/Zed", "/Live/", true, 1));
		store.addFile(new FileDropBox("Live", "/Live", "/", true, 0));
		FileDropBox again = new FileDropBox("b.mp3", "/Live/b.mp3", "/Live/", false, 1);
		// Paths match ignoring case, so "/live/B.MP3" finds b.mp3, and adding b.mp3 again gives
		// back the entry a lookup by path finds.
		assertEquals(store.getFileFromPath("/live/B.MP3"), store.addFile(again));

		List<FileDropBox> children = store.getChildFiles(false, "/Live");
		// A trailing slash and case make no difference to the folder asked for.
		assertEquals(children, store.getChildFiles(false, "/LIVE/"));
		assertEquals(3, children.size());
		// Folders come first, then files by name ignoring case, so A.mp3 comes before b.mp3.
		assertEquals("Zed", children.get(0).getmFileName());
		assertEquals("A.mp3", children.get(1).getmFileName());
		assertEquals("b.mp3", children.get(2).getmFileName());

		assertEquals("/Live/", store.getParentPathFromChildPath("/Live/Zed"));
		assertEquals("/", store.getParentPathFromChildPath("/Live"));
		// A path with no known parent falls back to the root, "/".
		assertEquals("/", store.getParentPathFromChildPath("/Gone/x.mp3"));
	}

	@Test
	public void staleListing_dropsVanishedEntries_andIsNotShownForAFolderLeft() {
		DataStore store = DataStore.getInstance(RuntimeEnvironment.getApplication());
		store.addFile(new FileDropBox("a.mp3", "/a.mp3", "/", false, 0));
		store.addFile(new FileDropBox("b.mp3", "/b.mp3", "/", false, 0));
		assertEquals(2, store.getChildFiles(true, "/").size());
		// A new listing holds only a.mp3: b.mp3 is dropped from the store.
		store.addFile(new FileDropBox("a.mp3", "/a.mp3", "/", false, 0));
		assertEquals(1, store.getChildFiles(true, "/").size());
		assertNull(store.getFileFromPath("/b.mp3"));
		assertNotNull(store.getFileFromPath("/a.mp3"));

		// On screen: Live's listing arrives after the user went back to the root.
		logIn();
		tap("Live", 0);
		// The listing of Live is queued but not run, so the back press comes before its result.
		assertEquals(1, tasks.size());
		screen.onBackPressed();
		settle();
		assertEquals("Dropbox", title());
		assertEquals(ROOT, rows());
	}

	@Test
	public void messageCodes_reachTheScreensHandler() throws Exception {
		logIn();
		StatusBroadcaster notifier = DataStore.getInstance(null).getNotifier();
		notifier.notifyParentError("/", "refused");
		Harness.idle();
		// An error for the folder on screen, the root, shows the listing error.
		assertEquals(text(R.string.list_file_error), dialogMessage());
		notifier.notifyParentError("/Live", "refused");
		Harness.idle();
		// An error for a folder not on screen shows nothing.
		assertNull(dialogMessage());

		notifier.notifyErrorOccurred("disk full");
		Harness.idle();
		assertEquals(text(R.string.download_file_error), dialogMessage());

		final int[] redrawn = { 0 };
		((ListView) screen.findViewById(R.id.listView_File)).getAdapter()
				.registerDataSetObserver(new DataSetObserver() {
					public void onChanged() {
						redrawn[0]++;
					}
				});
		notifier.notifyFileUpdated("/");
		Harness.idle();
		// A file update for the shown folder makes the adapter notify its observers once.
		assertEquals(1, redrawn[0]);

		new File(Harness.dropboxRoot, "Dust.mp3").delete();
		notifier.notifyRefresh();
		// notifyRefresh lists the folder again, so the deleted Dust.mp3 is gone once the task has
		// run.
		settle();
		assertFalse(rows().contains("Dust.mp3"));

		// While paused no error dialog shows.
		controller.pause();
		notifier.notifyErrorOccurred("disk full");
		Harness.idle();
		assertNull(dialogMessage());
	}
}
