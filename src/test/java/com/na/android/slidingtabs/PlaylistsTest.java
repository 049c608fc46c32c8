/*
 * Drives the playlist features of MainMusicActivity under Robolectric through real views: tab
 * clicks, long-press menus, the create dialog, swipes and drags. Each test seeds playlists
 * straight into the PlaylistDatabase with newPlaylist, acts on the views, then checks the rows by
 * their visible texts. AsyncTasks run inline, so Harness.idle() after an action settles the main
 * looper work. Started activities are never launched by themselves, so each helper builds the next
 * screen from the intent its shadow recorded. The intent captured by addSongs is kept so the
 * Dropbox add result can be handed back under the request it answers.
 */
package com.na.android.slidingtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.na.dropbox.DataStore;
import com.na.dropbox.MainActivity;
import com.na.playlist.PlaylistDatabase;
import com.na.slidingtabs.AddSongsActivity;
import com.na.swipe.lib.SwipeMenuLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import na.app.studio.mp3player.AudioStreamPreview;
import na.app.studio.mp3player.Harness;
import na.app.studio.mp3player.PlaybackUtils;
import na.app.studio.mp3player.R;
import na.app.studio.mp3player.TouchInterceptor;

/** Playlists: the tab, the create dialog, the add menus, a playlist's list and adding from Dropbox. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
	/**
	 * Rebuilt for every test in setUp; all tab and playlist helpers act on this instance.
	 */
	private MainMusicActivity main;
	private PlaylistDatabase db;
	/**
	 * Set only by addSongs; receiveResult must be given this same intent so ListTrackActivity
	 * treats the result as the answer to its own request.
	 */
	private Intent addRequest;

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		// AsyncTask background work runs at once on the calling thread, so database and listing
		// tasks finish within the click that starts them.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		main = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
		Harness.idle();
		// The same database the activity reads, taken from the DataStore singleton, so rows
		// written here show once refreshPlaylists runs.
		db = DataStore.getInstance(main).getDatabase();
	}

	/**
	 * Tab index 0 to 3 picks the songs, albums, artists or playlists button; the returned root is
	 * the fragment at that same index, which assumes the fragment manager holds the four tabs in
	 * tab order. An index above 3 throws ArrayIndexOutOfBoundsException.
	 */
	private View page(int tab) {
		main.findViewById(new int[] { R.id.tab_songs, R.id.tab_albums, R.id.tab_artists, R.id.tab_playlists }[tab]).performClick();
		Harness.idle();
		return main.getSupportFragmentManager().getFragments().get(tab).getView();
	}

	/** The shown texts of each row, one string a row. */
	private static List<String> rows(ViewGroup list) {
		// the next frame lays the list out as the screen shows it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Only children the list has laid out are read, so rows scrolled off screen are not
		// included.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i), new StringBuilder()).toString().trim());
		return rows;
	}

	/**
	 * Depth first, appends each non-empty TextView text followed by '|', skipping a view and its
	 * whole subtree when it is not VISIBLE; button labels count too, so a song row gives
	 * "3:05|Morning Light|Anna Bell|Delete|".
	 */
	private static StringBuilder texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private ListView playlistTab() {
		// The rows call lays the list out once, so getChildAt works on the returned view.
		ListView tab = page(3).findViewById(R.id.listview_downloaded);
		rows(tab);
		return tab;
	}

	private List<String> playlistRows() {
		return rows(playlistTab());
	}

	/** Long-presses a row, then taps the menu items at these positions, submenus included. */
	private static void longPress(View row, int... items) {
		// Each index is clicked in the newest AlertDialog; idling before each click lets the
		// dialog opened by the previous click show. With (1, 1), item 1 of the row menu opens a
		// second dialog, whose item 1 is then tapped.
		row.performLongClick();
		for (int item : items) {
			Harness.idle();
			shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
		}
		Harness.idle();
	}

	/** Saves the create dialog, with this name typed or none; gives the suggested name. */
	private static String save(String name) {
		// With a null name the field stays empty, and the hint read after saving is returned
		// either way; the tests show an empty field saves under the hinted name.
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText field = dialog.findViewById(R.id.edit_create_playlist);
		if (name != null) field.setText(name);
		dialog.findViewById(R.id.btn_save).performClick();
		Harness.idle();
		return field.getHint().toString();
	}

	private void newPlaylist(String name, int... songs) {
		// The "-1","-1" row is the marker that makes a playlist exist; a playlist without it is
		// not listed, as databaseKeepsDuplicatesOutAndCountsWithoutTheMarker shows.
		db.addPlaylistAudio(name, "-1", "-1");
		// Each song is an index into MainMusicActivity.trackList, stored by its path and id.
		for (int song : songs) db.addPlaylistAudio(name, MainMusicActivity.trackList.get(song).getAudioPath(), MainMusicActivity.trackList.get(song).getAudioId());
		main.refreshPlaylists();
	}

	private ListTrackActivity openPlaylist(int row) {
		playlistTab().getChildAt(row).performClick();
		// The click only records the intent, so ListTrackActivity is built from it here.
		ListTrackActivity list = Robolectric.buildActivity(ListTrackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Harness.idle();
		return list;
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now and meta state is 0; the event goes to the list,
		// so its own touch handling decides what the motion does.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Swipes a row left to open its menu, then taps the menu's Delete. */
	private static void swipeDelete(ListView list, int row) {
		SwipeMenuLayout layout = (SwipeMenuLayout) list.getChildAt(row);
		// The swipe runs along the row's vertical centre: a 10 px move first, then to x 40, 260 px
		// left in all.
		float y = layout.getTop() + layout.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, 300, y);
		touch(list, MotionEvent.ACTION_MOVE, 290, y);
		touch(list, MotionEvent.ACTION_MOVE, 40, y);
		touch(list, MotionEvent.ACTION_UP, 40, y);
		// One second lets the menu's open animation finish before isOpen is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(layout.isOpen());
		((ViewGroup) layout.getChildAt(1)).getChildAt(0).performClick();
		Harness.idle();
	}

	/** Presses a row at x, moves the finger to (toX, toY) and lifts it there, a frame a step. */
	private static void drag(ListView list, int row, float x, float toX, float toY) {
		// The four events are down at (x, y), then moves to halfway between y and toY and to toY,
		// then up at toY, a 100 ms frame after each. For row 0 of height h and toY 5h/2: y is h/2
		// and the moves go to 3h/2 and 5h/2.
		float y = list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2f;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			touch(list, actions[i], i == 0 ? x : toX, i == 0 ? y : i == 1 ? (y + toY) / 2 : toY);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static int windows(View v) {
		// Counts views added to the window manager; the drag image is such a view, so the count
		// shows whether it was removed.
		return ((ShadowWindowManagerImpl) Shadow.extract(v.getContext().getSystemService(Context.WINDOW_SERVICE))).getViews().size();
	}

	/** The add-from-Dropbox screen of a playlist's list, signed in through the Dropbox screen. */
	private Activity addSongs(ListTrackActivity list) {
		// Three screens chain: the list starts AddSongsActivity for a result, which starts
		// MainActivity with LOGIN set for a result of its own.
		list.findViewById(R.id.btn_add_from_dropbox).performClick();
		addRequest = shadowOf(list).getNextStartedActivityForResult().intent;
		Activity add = Robolectric.buildActivity(AddSongsActivity.class, addRequest).setup().get();
		Intent login = shadowOf(add).getNextStartedActivityForResult().intent;
		assertTrue(login.getBooleanExtra("LOGIN", false));
		// the sign-in screen returns to the Dropbox screen: a pause and a resume
		MainActivity dropbox = Robolectric.buildActivity(MainActivity.class, login).setup().pause().resume().get();
		// The login intent is passed back so AddSongsActivity matches the result to its sign-in
		// request.
		shadowOf(add).receiveResult(login, shadowOf(dropbox).getResultCode(), shadowOf(dropbox).getResultIntent());
		Harness.idle();
		return add;
	}

	@Test
	public void createPlaylistRowSuggestsAndSavesNames() {
		// The first save leaves the field empty and so takes the hinted name; the second types
		// "Road mix", while the hint has moved on to 2 because 1 is taken.
		page(3).findViewById(R.id.layout_create_playlist).performClick();
		Harness.idle();
		assertEquals("New playlist 1", save(null));
		assertEquals("Playlist created.", ShadowToast.getTextOfLatestToast());
		page(3).findViewById(R.id.layout_create_playlist).performClick();
		Harness.idle();
		assertEquals("New playlist 2", save("Road mix"));
		// A playlist with no songs shows "0 song", singular.
		assertEquals(Arrays.asList("New playlist 1|0 song|", "Road mix|0 song|"), playlistRows());
	}

	@Test
	public void addToPlaylistMenusAddSongsOnce() {
		newPlaylist("Mix");
		// Item 1 of the song menu opens the playlist choice; its item 1 is the first playlist,
		// Mix, because item 0 makes a new playlist, as the next test shows.
		longPress(((ViewGroup) page(0).findViewById(R.id.listview_downloaded)).getChildAt(0), 1, 1);
		assertEquals("1 song added to playlist", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Mix|1 song|"), playlistRows());
		// the album First Light holds the song already added
		longPress(((ViewGroup) page(1).findViewById(R.id.sub_list)).getChildAt(0), 1, 1);
		// The toast counts all three album songs, yet Mix holds three, not four: the song already
		// there is not stored twice.
		assertEquals("3 songs added to playlist", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Mix|3 songs|"), playlistRows());
		longPress(((ViewGroup) page(2).findViewById(R.id.sub_list)).getChildAt(1), 1, 1);
		// The artist at row 1 brings one song Mix does not hold yet, so the count rises from 3 to
		// 4.
		assertEquals(Arrays.asList("Mix|4 songs|"), playlistRows());
	}

	@Test
	public void addToNewPlaylistMakesItWithTheSongs() {
		// Item 0 of the playlist choice opens the create dialog; saving it makes Light and adds
		// the album's three songs at once.
		longPress(((ViewGroup) page(1).findViewById(R.id.sub_list)).getChildAt(0), 1, 0);
		save("Light");
		assertEquals("3 songs added to playlist", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Light|3 songs|"), playlistRows());
	}

	@Test
	public void playlistOpensItsSongsAndPlaysOrStreamsThem() throws Exception {
		newPlaylist("Mix", 1, 3);
		// A Dropbox entry lists after the local songs, as its file name with "Dropbox" in place of
		// duration and artist.
		db.addCloudFile("Mix", "/Blue Hour.mp3");
		ListTrackActivity list = openPlaylist(0);
		ListView tracks = list.findViewById(R.id.track_list);
		assertEquals(Arrays.asList("3:05|Morning Light|Anna Bell|Delete|", "2:54|River Road|Carl Dunn|Delete|",
				"Blue Hour.mp3|Dropbox|Delete|"), rows(tracks));
		// The Dropbox screen has not listed the file yet, so the tap only shows a toast and starts
		// no activity.
		shadowOf(tracks).performItemClick(2);
		assertEquals("Open Dropbox first, so that this song is listed there.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		shadowOf(tracks).performItemClick(1);
		Harness.idle();
		assertTrue(Harness.service.isPlaying());
		assertEquals("River Road", Harness.service.getTrackName());
		// The queue holds 2: the two local songs, not the Dropbox entry.
		assertEquals(2, Harness.service.getQueue().length);
		// listed once on the Dropbox screen, the song opens in the stream player
		main.findViewById(R.id.btn_open_dropbox).performClick();
		// Pause and resume stand for the return from sign-in; after that listing the same row
		// starts the stream player.
		Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().pause().resume();
		Harness.idle();
		shadowOf(tracks).performItemClick(2);
		Intent stream = shadowOf(list).getNextStartedActivity();
		assertEquals(AudioStreamPreview.class.getName(), stream.getComponent().getClassName());
		assertEquals("/Blue Hour.mp3", stream.getStringExtra("DROPBOX_FILE_PATH"));
		assertEquals(new File(Harness.dropboxRoot, "Blue Hour.mp3").getAbsolutePath(), stream.getData().getPath());
	}

	@Test
	public void playlistMenuPlaysAndDeletes() throws Exception {
		// Mix holds tracks 0 and 2, so playing it starts with Evening Song, track 0, and queues 2.
		newPlaylist("Mix", 0, 2);
		newPlaylist("Road", 3);
		ListView tab = playlistTab();
		longPress(tab.getChildAt(0), 0);
		assertTrue(Harness.service.isPlaying());
		assertEquals("Evening Song", Harness.service.getTrackName());
		assertEquals(2, Harness.service.getQueue().length);
		// Item 1 of Road's menu asks first; only the OK button in the message dialog deletes it.
		longPress(tab.getChildAt(1), 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_message).performClick();
		Harness.idle();
		assertEquals("Playlist deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Mix|2 songs|"), playlistRows());
		// getPlaylistEntries returns null, not an empty list, once a playlist has no rows.
		assertNull(db.getPlaylistEntries("Road"));
	}

	@Test
	public void swipeMenuDeleteRemovesLocalAndDropboxEntries() {
		newPlaylist("Mix", 1, 3);
		db.addCloudFile("Mix", "/Dust.mp3");
		ListTrackActivity list = openPlaylist(0);
		ListView tracks = list.findViewById(R.id.track_list);
		swipeDelete(tracks, 0);
		// Row 0 was Morning Light, track 1; the next swipe takes the Dropbox row, now at index 1.
		assertEquals(Arrays.asList("2:54|River Road|Carl Dunn|Delete|", "Dust.mp3|Dropbox|Delete|"), rows(tracks));
		swipeDelete(tracks, 1);
		assertEquals(Arrays.asList("2:54|River Road|Carl Dunn|Delete|"), rows(tracks));
		assertNull(db.getCloudFilePaths("Mix"));
		// Entries read back as "path;id": the marker and track 3, whose id here is 4.
		assertEquals(Arrays.asList("-1;-1", MainMusicActivity.trackList.get(3).getAudioPath() + ";4"), db.getPlaylistEntries("Mix"));
	}

	@Test
	public void handleDragDropsOnReleaseAndSlideRemoveKeepsOneMenu() {
		// mode 1: a release near the right edge removes the row, elsewhere it drops it
		main.getSharedPreferences("Music", Context.MODE_PRIVATE).edit().putInt("deletemode", 1).commit();
		newPlaylist("Mix", 0, 1, 2);
		TouchInterceptor tracks = openPlaylist(0).findViewById(R.id.track_list);
		List<String> calls = new ArrayList<String>();
		// These listeners only record, so the list order is never changed, as the final row check
		// shows.
		tracks.setDropListener((from, to) -> calls.add("drop " + from + " " + to));
		tracks.setRemoveListener(which -> calls.add("remove " + which));
		int windows = windows(tracks), h = tracks.getChildAt(0).getHeight();
		// Rows span 0 to h, h to 2h and 2h to 3h, so lifting the finger at 5h/2 lands over index
		// 2: drop 0 2.
		drag(tracks, 0, 10, 10, h * 5 / 2);
		assertEquals(Arrays.asList("drop 0 2"), calls);
		// the drag image is gone and the rows are back at their height
		assertEquals(windows, windows(tracks));
		for (int i = 0; i < 3; i++) assertEquals(h, tracks.getChildAt(i).getHeight());
		// Lifting 5 px from the right edge in mode 1 removes row 0 and calls no drop.
		drag(tracks, 0, 10, tracks.getWidth() - 5, h / 2);
		assertEquals(Arrays.asList("drop 0 2", "remove 0"), calls);
		assertEquals(windows, windows(tracks));
		// The rows keep their first order, since the listeners above changed nothing.
		assertEquals(Arrays.asList("3:21|Evening Song|Anna Bell|Delete|", "3:05|Morning Light|Anna Bell|Delete|",
				"4:02|Night Train|Anna Bell|Delete|"), rows(tracks));
	}

	@Test
	public void upgradeRemakesTheTables() {
		newPlaylist("Mix", 0);
		db.addCloudFile("Mix", "/Dust.mp3");
		// Upgrading from version 1 to 2 empties both playlists and Dropbox entries, and the tables
		// still take new rows afterwards.
		db.onUpgrade(db.getWritableDatabase(), 1, 2);
		assertNull(db.getPlaylistNames(false));
		assertNull(db.getCloudFilePaths("Mix"));
		newPlaylist("Road", 3);
		// The count after the colon leaves out the marker row.
		assertEquals(Arrays.asList("Road:1"), db.getPlaylistNames(true));
	}

	@Test
	public void addFromDropboxShowsTreePreviewsAndStoresTheSong() throws Exception {
		newPlaylist("Mix");
		ListTrackActivity list = openPlaylist(0);
		Activity add = addSongs(list);
		ListView tree = add.findViewById(R.id.list_add_songs);
		// Folders come first, then songs by name.
		assertEquals(Arrays.asList("Empty|", "Live|", "Blue Hour.mp3|", "Cold Water.mp3|", "Dust.mp3|"), rows(tree));
		// Expanding Live inserts its song right below it, at row 2.
		tree.getChildAt(1).findViewById(R.id.ln_row).performClick();
		Harness.idle();
		assertEquals("Encore.mp3|", rows(tree).get(2));
		// The play button previews Blue Hour.mp3 through the DataStore's current file, without
		// leaving the screen.
		tree.getChildAt(3).findViewById(R.id.btn_play).performClick();
		Harness.idle();
		assertTrue(DataStore.getInstance(add).getCurrentFile().isPlaying());
		assertEquals("Blue Hour.mp3", DataStore.getInstance(add).getCurrentFile().getmFileName());
		// Picking a song finishes the screen with a result; the list stores it only once that
		// result is received under addRequest.
		tree.getChildAt(2).findViewById(R.id.ln_row).performClick();
		assertTrue(add.isFinishing());
		shadowOf(list).receiveResult(addRequest, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals(Arrays.asList("/Live/Encore.mp3"), db.getCloudFilePaths("Mix"));
		assertEquals(Arrays.asList("Encore.mp3|Dropbox|Delete|"), rows((ViewGroup) list.findViewById(R.id.track_list)));
	}

	@Test
	public void databaseKeepsDuplicatesOutAndCountsWithoutTheMarker() {
		String evening = MainMusicActivity.trackList.get(0).getAudioPath();
		// A song added to a name with no marker row does not make that name a playlist.
		db.addPlaylistAudio("Loose", evening, "1");
		assertNull("no marker row, no playlist", db.getPlaylistNames(true));
		newPlaylist("Mix", 0, 1);
		// -1 means the same path was already in Mix, so nothing is added.
		assertEquals(-1, db.addPlaylistAudio("Mix", evening, "1"));
		assertTrue(db.addCloudFile("Mix", "/Dust.mp3") >= 0);
		assertEquals(-1, db.addCloudFile("Mix", "/Dust.mp3"));
		assertEquals(Arrays.asList("/Dust.mp3"), db.getCloudFilePaths("Mix"));
		// Two songs counted; the marker row and the Dropbox entry are left out.
		assertEquals(Arrays.asList("Mix:2"), db.getPlaylistNames(true));
		// the same path under a new id replaces the entry
		db.addPlaylistAudio("Mix", evening, "9");
		List<String> entries = db.getPlaylistEntries("Mix");
		// Three entries, the marker and two songs, so the new id replaced the old entry rather
		// than adding one.
		assertEquals(3, entries.size());
		assertTrue(entries.contains("-1;-1") && entries.contains(evening + ";9"));
		// The first track loaded from these entries is Morning Light, not the replaced Evening
		// Song.
		assertEquals("Morning Light", PlaybackUtils.loadTracks(entries).get(0).getAudioName());
		// a deleted playlist takes its songs along, so one made again under its name is empty
		assertEquals(3, db.deletePlaylist("Mix"));
		newPlaylist("Mix");
		assertNull(db.getCloudFilePaths("Mix"));
		assertEquals(Arrays.asList("Mix:0"), db.getPlaylistNames(true));
	}

	@Test
	public void createDialogSuggestsTheFirstFreeNumber() {
		// Names are matched ignoring case, so "new PLAYLIST 2" takes number 2; with 1 and 4 taken
		// as well, 3 is the first free number.
		newPlaylist("new PLAYLIST 2");
		newPlaylist("New playlist 1");
		newPlaylist("New playlist 4");
		page(3).findViewById(R.id.layout_create_playlist).performClick();
		Harness.idle();
		assertEquals("New playlist 3", save(null));
		assertTrue(playlistRows().contains("New playlist 3|0 song|"));
	}

	@Test
	public void treeExpandsIndentedAndCollapsesWholeSubtrees() throws Exception {
		// Adds a 64-byte song one folder deeper, Live/Bonus, so the tree has three levels.
		Harness.writeFile(new File(Harness.dropboxRoot, "Live/Bonus/Deep.mp3"), 64);
		newPlaylist("Mix");
		Activity add = addSongs(openPlaylist(0));
		ListView tree = add.findViewById(R.id.list_add_songs);
		tree.getChildAt(1).findViewById(R.id.ln_row).performClick();
		Harness.idle();
		// Lays out the grown list, so that row 2, Bonus, exists as a child before it is clicked.
		rows(tree);
		tree.getChildAt(2).findViewById(R.id.ln_row).performClick();
		Harness.idle();
		List<String> rows = rows(tree);
		assertEquals(Arrays.asList("Empty|", "Live|", "Bonus|", "Deep.mp3|", "Encore.mp3|", "Blue Hour.mp3|"), rows.subList(0, 6));
		int[] indent = new int[4];
		for (int i = 0; i < 4; i++) indent[i] = tree.getChildAt(i + 1).findViewById(R.id.ln_row).getPaddingLeft();
		// Indent is 50 px a level: Live 0, Bonus 50, Deep.mp3 100, Encore.mp3 50.
		assertEquals("[0, 50, 100, 50]", Arrays.toString(indent));
		// collapsing Live hides Bonus's songs too; Empty has nothing to show and stays closed
		tree.getChildAt(1).findViewById(R.id.ln_row).performClick();
		Harness.idle();
		tree.getChildAt(0).findViewById(R.id.ln_row).performClick();
		Harness.idle();
		assertEquals(Arrays.asList("Empty|", "Live|", "Blue Hour.mp3|", "Cold Water.mp3|", "Dust.mp3|"), rows(tree));
		// The loading spinner of Empty stays hidden after its tap.
		assertEquals(View.GONE, tree.getChildAt(0).findViewById(R.id.progress_load_clound).getVisibility());
	}
}
