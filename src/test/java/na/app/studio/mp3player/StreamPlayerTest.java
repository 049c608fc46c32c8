package na.app.studio.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.na.dropbox.DataStore;
import com.na.dropbox.FileDropBox;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.utils.CustomDialog;
import na.app.studio.mp3player.gallery.GalleryBackground;
import na.app.studio.mp3player.gallery.ImagePagerFragment;

/**
 * The stream player: each job tried as a user would, from the Dropbox list of the
 * stand-in folder (Blue Hour 2:30, Cold Water 2:40, Dust 2:50), then the shuffle and repeat rules
 * and the completion branches.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {
	private Application app;
	/**
	 * Kept across taps, so `tapDropboxSong` reuses one signed-in Dropbox screen within a test.
	 */
	private ActivityController<com.na.dropbox.MainActivity> dropbox;
	private ActivityController<AudioStreamPreview> controller;
	private AudioStreamPreview player;

	@Before
	public void setUp() throws Exception {
		// Releases a player left by an earlier test before the new application and folder are
		// built.
		resetPlayerStatics();
		app = Harness.setUp();
		// AsyncTasks run on the calling thread as soon as they are started, so list loads finish
		// without extra idling.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	@After
	public void tearDown() throws Exception {
		CustomDialog.timerRunning = false;
		resetPlayerStatics();
	}

	// ---- 1. opens on the tapped song, times, seek bar, remaining time ----

	@Test
	public void opensOnTappedSongAndPlays() throws Exception {
		Intent intent = tapDropboxSong("Blue Hour.mp3");
		// Only created, not started, so the loading state before prepare can be checked.
		controller = Robolectric.buildActivity(AudioStreamPreview.class, intent).create();
		player = controller.get();
		assertEquals("Blue Hour.mp3", text(R.id.trackname));
		assertEquals(View.VISIBLE, player.findViewById(R.id.progress_load).getVisibility());
		assertFalse(mediaPlayer().isPlaying());

		// Starting and resuming lets prepare run; Blue Hour's 150000 ms gives 2:30, and the seek
		// bar spans the song in milliseconds.
		controller.start().resume().visible();
		Harness.idle();
		assertEquals(View.GONE, player.findViewById(R.id.progress_load).getVisibility());
		assertTrue(mediaPlayer().isPlaying());
		assertEquals("2:30", text(R.id.totaltime));
		SeekBar seekBar = (SeekBar) player.findViewById(android.R.id.progress);
		assertEquals(150000, seekBar.getMax());

		// 5.5 s of clock is played; the text shows whole seconds, and the bar is only checked
		// against a floor of 4000 ms.
		ShadowLooper.idleMainLooper(5500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("0:05", text(R.id.currenttime));
		assertTrue(seekBar.getProgress() >= 4000);

		// A user drag straight to 60000 ms, since the bar's units are milliseconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		Harness.idle();
		assertEquals(60000, mediaPlayer().getCurrentPosition());

		// A tap switches to remaining time, 150000 - 60000 = 90000 ms, shown as 1:30; a second tap
		// switches back to elapsed time.
		player.findViewById(R.id.currenttime).performClick();
		assertEquals("1:30", text(R.id.currenttime));
		player.findViewById(R.id.currenttime).performClick();
		assertEquals("1:00", text(R.id.currenttime));
	}

	// ---- 2. play/pause button, media keys, back ----

	@Test
	public void playPauseButtonMediaKeysAndBack() throws Exception {
		openPlayer("Blue Hour.mp3");
		ImageButton pause = (ImageButton) player.findViewById(R.id.pause);
		assertEquals(R.drawable.pause_white, shadowOf(pause.getBackground()).getCreatedFromResId());

		pause.performClick();
		assertFalse(mediaPlayer().isPlaying());
		// The screen keeps the paused flag in a static as well as on the MediaPlayer.
		assertTrue(AudioStreamPreview.isPaused);
		assertEquals(R.drawable.play_white, shadowOf(pause.getBackground()).getCreatedFromResId());
		pause.performClick();
		assertTrue(mediaPlayer().isPlaying());

		key(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertFalse(mediaPlayer().isPlaying());
		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(mediaPlayer().isPlaying());
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(mediaPlayer().isPlaying());
		// The headset hook toggles like play/pause, so it resumes here.
		key(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(mediaPlayer().isPlaying());

		MediaPlayer stream = mediaPlayer();
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(player.isFinishing());
		controller.pause().stop().destroy();
		Harness.idle();
		// The MediaPlayer is static, so leaving the screen keeps the stream playing after the
		// activity is destroyed.
		assertTrue(stream.isPlaying());
	}

	// ---- 3. next, previous, playlist page ----

	@Test
	public void nextPreviousAndPlaylistPage() throws Exception {
		openPlayer("Blue Hour.mp3");
		ListView list = (ListView) player.findViewById(R.id.listview_downloaded);
		// Only the three root songs are listed: the text file and both folders are left out.
		assertEquals(3, list.getAdapter().getCount());
		assertPlayingRow(list, "Blue Hour.mp3");

		player.findViewById(R.id.next).performClick();
		Harness.idle();
		assertEquals("Cold Water.mp3", text(R.id.trackname));
		assertTrue(mediaPlayer().isPlaying());
		assertPlayingRow(list, "Cold Water.mp3");

		player.findViewById(R.id.prev).performClick();
		Harness.idle();
		assertEquals("Blue Hour.mp3", text(R.id.trackname));
		assertPlayingRow(list, "Blue Hour.mp3");

		// Previous from the first song wraps around to the last one in the list.
		player.findViewById(R.id.prev).performClick();
		Harness.idle();
		assertEquals("Dust.mp3", text(R.id.trackname));

		View row = rowWithText(list, "Cold Water.mp3");
		// A real item click, with the row's position in the adapter, as the list itself would send
		// it.
		list.performItemClick(row, list.getPositionForView(row), row.getId());
		Harness.idle();
		assertEquals("Cold Water.mp3", text(R.id.trackname));
		assertTrue(mediaPlayer().isPlaying());
		assertPlayingRow(list, "Cold Water.mp3");
	}

	// ---- 4. shuffle and repeat buttons, and the song's end ----

	@Test
	public void shuffleAndRepeatButtonsCycleWithToastsAndIcons() throws Exception {
		openPlayer("Blue Hour.mp3");
		ImageButton shuffle = (ImageButton) player.findViewById(R.id.shuffle);
		ImageButton repeat = (ImageButton) player.findViewById(R.id.repeat);

		shuffle.performClick();
		assertToast(R.string.shuffle_on_notif);
		assertIcon(R.drawable.shuffle_click, shuffle);
		shuffle.performClick();
		assertToast(R.string.shuffle_off_notif);
		assertIcon(R.drawable.shuffle_white, shuffle);

		repeat.performClick();
		assertToast(R.string.repeat_all_notif);
		assertIcon(R.drawable.repeat_click, repeat);
		// Turns shuffle back off before the next repeat click, so each mode is checked on its own.
		shuffle.performClick();
		repeat.performClick();
		assertToast(R.string.repeat_current_notif);
		assertIcon(R.drawable.repeat1, repeat);
		// repeat-current turns shuffle off ...
		assertIcon(R.drawable.shuffle_white, shuffle);
		// ... and shuffle on moves repeat-current to repeat-all
		shuffle.performClick();
		assertIcon(R.drawable.repeat_click, repeat);
		// The repeat mode stored for the repeat-all icon is 2.
		assertEquals(2, (int) StreamPlayerTest.<Integer>getStatic("repeatMode"));
		shuffle.performClick();
		// From repeat-all the cycle goes to repeat-current and then to off.
		repeat.performClick();
		repeat.performClick();
		assertToast(R.string.repeat_off_notif);
		assertIcon(R.drawable.repeat_white, repeat);
	}

	@Test
	public void endOfSongWithNoModesPlaysNextInOrderAndStopsAfterLast() throws Exception {
		openPlayer("Cold Water.mp3");
		finishSong();
		assertEquals("Dust.mp3", text(R.id.trackname));
		assertTrue(mediaPlayer().isPlaying());

		// With no modes set, the last song's end stops playback and stays on that song instead of
		// wrapping.
		finishSong();
		assertEquals("Dust.mp3", text(R.id.trackname));
		assertFalse(mediaPlayer().isPlaying());
		assertTrue(AudioStreamPreview.isPaused);
	}

	@Test
	public void endOfSongWithRepeatCurrentPlaysItAgain() throws Exception {
		openPlayer("Blue Hour.mp3");
		MediaPlayer stream = mediaPlayer();
		player.findViewById(R.id.repeat).performClick();
		// Two clicks move from off through repeat-all to repeat-current.
		player.findViewById(R.id.repeat).performClick();
		finishSong();
		assertEquals("Blue Hour.mp3", text(R.id.trackname));
		// Repeat-current restarts the same MediaPlayer object rather than building a new one.
		assertTrue(stream == mediaPlayer());
		assertTrue(stream.isPlaying());
		assertTrue(stream.getCurrentPosition() < 5000);
	}

	@Test
	public void endOfLastSongWithRepeatAllWrapsToFirst() throws Exception {
		openPlayer("Dust.mp3");
		player.findViewById(R.id.repeat).performClick();
		finishSong();
		assertEquals("Blue Hour.mp3", text(R.id.trackname));
		assertTrue(mediaPlayer().isPlaying());
	}

	@Test
	public void endOfSongWithShufflePicksFromTheQueueUntilItIsEmpty() throws Exception {
		openPlayer("Blue Hour.mp3");
		player.findViewById(R.id.shuffle).performClick();
		List<FileDropBox> queue = getStatic("shuffleQueue");
		List<FileDropBox> history = getStatic("shuffleHistory");
		// Turning shuffle on fills the queue with all three songs of the folder.
		assertEquals(3, queue.size());

		finishSong();
		String second = text(R.id.trackname);
		assertFalse("Blue Hour.mp3".equals(second));
		// Each song end takes one song from the queue and pushes the finished one onto the
		// history.
		assertEquals(2, queue.size());
		assertEquals("Blue Hour.mp3", history.get(0).getmFileName());

		finishSong();
		String third = text(R.id.trackname);
		assertFalse(third.equals(second) || third.equals("Blue Hour.mp3"));
		assertEquals(1, queue.size());

		// With the queue empty and repeat off, the third end stops playback.
		finishSong();
		assertEquals(0, queue.size());
		assertEquals(3, history.size());
		assertFalse(mediaPlayer().isPlaying());
	}

	@Test
	public void shuffleNextDrawsFromQueueAndPreviousWalksHistoryBack() throws Exception {
		openPlayer("Blue Hour.mp3");
		player.findViewById(R.id.shuffle).performClick();
		List<FileDropBox> queue = getStatic("shuffleQueue");
		List<FileDropBox> history = getStatic("shuffleHistory");

		// Next with shuffle draws from the queue too, not just the song end.
		player.findViewById(R.id.next).performClick();
		Harness.idle();
		String second = text(R.id.trackname);
		assertFalse("Blue Hour.mp3".equals(second));
		assertEquals(1, history.size());

		player.findViewById(R.id.prev).performClick();
		Harness.idle();
		assertEquals("Blue Hour.mp3", text(R.id.trackname));
		// Stepping back returns the undone song to the queue, so it can be drawn again.
		assertTrue(containsName(queue, second));

		// no history left: the queue is refilled and the playlist page steps back in order
		player.findViewById(R.id.prev).performClick();
		Harness.idle();
		assertEquals("Dust.mp3", text(R.id.trackname));
		assertEquals(3, queue.size());
		assertEquals(0, history.size());
	}

	@Test
	public void endOfSongWithRepeatAllAndShuffleDrawsFromTheWholeFolder() throws Exception {
		openPlayer("Blue Hour.mp3");
		player.findViewById(R.id.repeat).performClick();
		player.findViewById(R.id.shuffle).performClick();
		List<FileDropBox> history = getStatic("shuffleHistory");
		// every end draws from all three songs, so the folder's last one comes up within 40 ends
		// but for odds of (2/3)^40
		int ends = 0;
		// Each pass plays one song to its end; with repeat-all the draws never run out, so
		// playback never stops.
		while (!"Dust.mp3".equals(text(R.id.trackname)) && ends < 40) {
			finishSong();
			ends++;
			assertTrue(mediaPlayer().isPlaying());
		}
		assertEquals("Dust.mp3", text(R.id.trackname));
		// Every end records the song it left, so the history length equals the number of ends.
		assertEquals(ends, history.size());
	}

	@Test
	public void listPlayButtonStreamsAndPlaysTheNextSongAtTheEnd() throws Exception {
		openDropbox();
		ListView list = (ListView) dropbox.get().findViewById(R.id.listView_File);
		View row = rowWithText(list, "Blue Hour.mp3");
		// Playing from the list button streams without opening the player screen.
		row.findViewById(R.id.btn_play).performClick();
		Harness.idle();
		MediaPlayer first = mediaPlayer();
		assertTrue(first.isPlaying());

		// 151 s outruns the 150 s song, so the next song's player is built and started.
		ShadowLooper.idleMainLooper(151, java.util.concurrent.TimeUnit.SECONDS);
		Harness.idle();
		assertNotSame(first, mediaPlayer());
		assertTrue(mediaPlayer().isPlaying());
		// The Dropbox store tracks the current file for list playback, since no player screen is
		// there to show it.
		assertEquals("Cold Water.mp3", DataStore.getInstance(app).getCurrentFile().getmFileName());
	}

	// ---- 5. download ----

	@Test
	public void downloadSavesTheSongAndShowsTheLocalIcon() throws Exception {
		openPlayer("Blue Hour.mp3");
		// The path the song takes once saved on the phone; it is deleted first so a file left from
		// an earlier run cannot pass the check.
		File local = new File(FileDropBox.convertFilePathDropToLocal("Blue Hour.mp3"));
		local.delete();
		ImageButton download = (ImageButton) player.findViewById(R.id.btn_menu_download);
		assertIcon(R.drawable.btn_cloud_stream_seclector, download);

		download.performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.progress_download).getVisibility());
		waitForDownload("Blue Hour.mp3");

		assertTrue(local.exists());
		assertEquals(new File(Harness.dropboxRoot, "Blue Hour.mp3").length(), local.length());
		assertEquals(View.GONE, player.findViewById(R.id.progress_download).getVisibility());
		assertIcon(R.drawable.cloud_playstream, download);
		local.delete();
	}

	@Test
	public void failedDownloadShowsTheErrorDialog() throws Exception {
		openPlayer("Blue Hour.mp3");
		File local = new File(FileDropBox.convertFilePathDropToLocal("Blue Hour.mp3"));
		local.delete();
		// With the source gone the download thread fails, which brings up the error path.
		new File(Harness.dropboxRoot, "Blue Hour.mp3").delete();

		player.findViewById(R.id.btn_menu_download).performClick();
		waitForDownload("Blue Hour.mp3");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.download_file_error),
				((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
		assertEquals(View.GONE, player.findViewById(R.id.progress_download).getVisibility());
		assertFalse(local.exists());
	}

	@Test
	public void menuKeyShowsDownloadAndChoosingItSavesTheSong() throws Exception {
		openPlayer("Blue Hour.mp3");
		File local = new File(FileDropBox.convertFilePathDropToLocal("Blue Hour.mp3"));
		local.delete();
		// The window count is taken before the key press, so the options panel can be told apart
		// by its new window.
		int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;
		View decor = player.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Harness.idle();
		// the options panel opens in a window of its own
		assertEquals(windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
		Menu menu = shadowOf(player).getOptionsMenu();
		// The download item is looked up by the id the player gives it.
		MenuItem download = menu.findItem(1616);
		assertEquals(app.getString(R.string.download_menu_txt), download.getTitle().toString());
		assertTrue(download.isVisible());

		menu.performIdentifierAction(1616, 0);
		waitForDownload("Blue Hour.mp3");
		assertEquals(new File(Harness.dropboxRoot, "Blue Hour.mp3").length(), local.length());
		local.delete();
	}

	// ---- 6. sleep timer ----

	@Test
	public void sleepTimerPausesTheStreamAndZeroCancels() throws Exception {
		openPlayer("Blue Hour.mp3");
		// repeat-current keeps the stream playing for the whole half hour
		player.findViewById(R.id.repeat).performClick();
		player.findViewById(R.id.repeat).performClick();

		SeekBar minutes = openTimerDialog();
		long before = System.currentTimeMillis();
		chooseMinutes(minutes, 30);
		long end = AudioStreamPreview.sleepTimerEnd;
		// The end is set in wall-clock time, so it must fall 30 minutes after some instant between
		// the two readings.
		assertTrue(end >= before + 30 * 60000L && end <= System.currentTimeMillis() + 30 * 60000L);

		// Ten seconds short of 30 minutes, playback still runs; 20 s more puts the clock 10 s past
		// the end.
		ShadowLooper.idleMainLooper(29 * 60 + 50, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(mediaPlayer().isPlaying());
		ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(mediaPlayer().isPlaying());
		assertTrue(AudioStreamPreview.isPaused);
		assertEquals(0L, (long) AudioStreamPreview.sleepTimerEnd);

		// Closes the timer dialog so the pause button can be reached again.
		ShadowDialog.getLatestDialog().dismiss();
		// Resumes playback that the timer paused, so the cancel that follows can be checked.
		player.findViewById(R.id.pause).performClick();
		minutes = openTimerDialog();
		chooseMinutes(minutes, 30);
		// Zero cancels the 30 minute timer and clears its end, so 31 minutes later the loop still
		// plays.
		chooseMinutes(minutes, 0);
		assertEquals(0L, (long) AudioStreamPreview.sleepTimerEnd);
		ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.MINUTES);
		assertTrue(mediaPlayer().isPlaying());
	}

	// ---- 7. add to playlist ----

	@Test
	public void popupAddsTheSongToANewAndToAnExistingPlaylist() throws Exception {
		openPlayer("Blue Hour.mp3");
		PopupMenu popup = openPopup();
		// The local player's party-shuffle and ringtone items are absent from this menu.
		assertEquals(null, popup.getMenu().findItem(R.id.party_shuffle));
		assertEquals(null, popup.getMenu().findItem(R.id.ringtone_menu_short));
		Menu sub = popup.getMenu().findItem(R.id.add_to_playlist).getSubMenu();
		// With no playlists yet the submenu holds only the new-playlist entry.
		assertEquals(1, sub.size());
		assertEquals(app.getString(R.string.new_playlist), sub.getItem(0).getTitle().toString());

		click(popup, sub.getItem(0));
		Dialog create = ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.edit_create_playlist)).setText("Road");
		create.findViewById(R.id.btn_save).performClick();
		Harness.idle();
		assertFalse(create.isShowing());
		// Playlists store the Dropbox path with its leading slash, not the file name alone.
		assertTrue(DataStore.getInstance(app).getDatabase().getCloudFilePaths("Road").contains("/Blue Hour.mp3"));

		player.findViewById(R.id.next).performClick();
		Harness.idle();
		popup = openPopup();
		sub = popup.getMenu().findItem(R.id.add_to_playlist).getSubMenu();
		// The created playlist now follows the new-playlist entry in the submenu.
		assertEquals(2, sub.size());
		MenuItem road = sub.getItem(1);
		assertEquals("Road", road.getTitle().toString());
		click(popup, road);
		// Adding to an existing playlist toasts the one-track plural form.
		assertEquals(app.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, 1, 1),
				ShadowToast.getTextOfLatestToast());
		List<String> paths = DataStore.getInstance(app).getDatabase().getCloudFilePaths("Road");
		assertTrue(paths.contains("/Blue Hour.mp3"));
		assertTrue(paths.contains("/Cold Water.mp3"));
	}

	// ---- 8. background gallery ----

	@Test
	public void backgroundGalleryChoiceChangesThePlayerAtOnceAndStays() throws Exception {
		openPlayer("Blue Hour.mp3");
		View background = player.findViewById(R.id.ln_bg);
		// The player starts on the first background before anything is chosen.
		assertEquals(R.drawable.music_bg1, shadowOf(background.getBackground()).getCreatedFromResId());

		player.findViewById(R.id.btn_change_background).performClick();
		Intent intent = shadowOf(player).getNextStartedActivity();
		assertEquals(GalleryBackground.class.getName(), intent.getComponent().getClassName());
		ActivityController<GalleryBackground> gallery = Robolectric.buildActivity(GalleryBackground.class, intent).setup();
		Harness.idle();
		ViewPager pager = (ViewPager) gallery.get().findViewById(R.id.pager_background);
		// At least three pages must exist, since the test picks the third one.
		assertTrue(pager.getAdapter().getCount() >= 3);

		pager.setCurrentItem(2, false);
		Harness.idle();
		Fragment page = gallery.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager_background + ":2");
		ImageView image = (ImageView) page.getView().findViewById(R.id.img_background);
		assertEquals(R.drawable.music_bg3, shadowOf(image.getDrawable()).getCreatedFromResId());
		page.getView().findViewById(R.id.btn_choose_background).performClick();
		Harness.idle();

		assertTrue(gallery.get().isFinishing());
		assertEquals("music_bg3", app.getSharedPreferences(ImagePagerFragment.BACKGROUND_PREFS, Context.MODE_PRIVATE)
				.getString(ImagePagerFragment.KEY_BACKGROUND, null));
		// The player still running behind the gallery switches background without being rebuilt.
		assertEquals(R.drawable.music_bg3, shadowOf(background.getBackground()).getCreatedFromResId());

		controller.pause().stop().destroy();
		Intent again = tapDropboxSong("Cold Water.mp3");
		AudioStreamPreview next = Robolectric.buildActivity(AudioStreamPreview.class, again).setup().get();
		// A new player reads the saved choice, so the background stays.
		assertEquals(R.drawable.music_bg3,
				shadowOf(next.findViewById(R.id.ln_bg).getBackground()).getCreatedFromResId());
	}

	// ---- 9. effects ----

	@Test
	public void effectsItemAsksForTheEqualiserOfThisSession() throws Exception {
		openPlayer("Blue Hour.mp3");
		PopupMenu popup = openPopup();
		click(popup, popup.getMenu().findItem(R.id.effectspanel));
		Intent intent = shadowOf(player).getNextStartedActivity();
		assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, intent.getAction());
		// The equaliser intent carries the audio session of the playing stream, so effects apply
		// to it.
		assertEquals(mediaPlayer().getAudioSessionId(), intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
	}

	@Test
	public void effectsItemToastsWhenTheDeviceHasNoEqualiser() throws Exception {
		openPlayer("Blue Hour.mp3");
		// With activity checks on, starting an activity nothing can handle throws, which brings up
		// the no-equaliser toast.
		shadowOf(app).checkActivities(true);
		PopupMenu popup = openPopup();
		click(popup, popup.getMenu().findItem(R.id.effectspanel));
		assertToast(R.string.mes_device_not_support);
	}

	// ---- 10. rotation, a song the list lost, ends played from the Dropbox list ----

	@Test
	public void rotationKeepsTheStreamAndItsControls() throws Exception {
		openPlayer("Blue Hour.mp3");
		MediaPlayer stream = mediaPlayer();
		// Recreation rebuilds the activity only; the static MediaPlayer survives and must not be
		// doubled.
		controller.recreate();
		player = controller.get();
		Harness.idle();
		// the same player goes on; no second one is built beside it
		assertTrue(stream == mediaPlayer());
		assertTrue(stream.isPlaying());
		assertEquals("Blue Hour.mp3", text(R.id.trackname));

		finishSong();
		assertEquals("Cold Water.mp3", text(R.id.trackname));
		assertTrue(mediaPlayer().isPlaying());
		// a second rotation keeps the song the screen moved on to
		stream = mediaPlayer();
		controller.recreate();
		player = controller.get();
		Harness.idle();
		assertEquals("Cold Water.mp3", text(R.id.trackname));
		assertTrue(stream == mediaPlayer());

		player.findViewById(R.id.shuffle).performClick();
		// With shuffle on, next draws a song other than the one playing.
		player.findViewById(R.id.next).performClick();
		Harness.idle();
		assertFalse("Cold Water.mp3".equals(text(R.id.trackname)));
		assertTrue(mediaPlayer().isPlaying());

		ListView list = (ListView) player.findViewById(R.id.listview_downloaded);
		// The row marker follows a shuffled song too, not just list order.
		assertPlayingRow(list, text(R.id.trackname));
		View row = rowWithText(list, "Cold Water.mp3");
		list.performItemClick(row, list.getPositionForView(row), row.getId());
		Harness.idle();
		assertEquals("Cold Water.mp3", text(R.id.trackname));
	}

	@Test
	public void aSongTheListNoLongerHoldsClosesThePlayer() throws Exception {
		Intent intent = tapDropboxSong("Dust.mp3");
		// The file is deleted and the list refreshed, so the tapped song is no longer in the
		// store.
		new File(Harness.dropboxRoot, "Dust.mp3").delete();
		dropbox.get().findViewById(R.id.btn_bar_refresh).performClick();
		Harness.idle();
		controller = Robolectric.buildActivity(AudioStreamPreview.class, intent).create();
		assertTrue(controller.get().isFinishing());

		// after the system ended the process, the screen comes back to a new, empty store
		Field store = DataStore.class.getDeclaredField("instance");
		store.setAccessible(true);
		store.set(null, null);
		// Even with a fresh, empty store, a player whose song cannot be found finishes at once.
		assertTrue(Robolectric.buildActivity(AudioStreamPreview.class, intent).create().get().isFinishing());
	}

	@Test
	public void listPlayButtonWithRepeatAllMovesOnAtEachEnd() throws Exception {
		openPlayer("Blue Hour.mp3");
		// The repeat mode set here is static, so it still holds for playback started later from
		// the list.
		player.findViewById(R.id.repeat).performClick();
		key(KeyEvent.KEYCODE_BACK);
		// Destroying the screen while its stream plays hands later song ends to the list's
		// playback.
		controller.pause().stop().destroy();
		ListView list = (ListView) dropbox.get().findViewById(R.id.listView_File);
		rowWithText(list, "Cold Water.mp3").findViewById(R.id.btn_play).performClick();
		Harness.idle();

		finishSong();
		assertEquals("Dust.mp3", DataStore.getInstance(app).getCurrentFile().getmFileName());
		finishSong();
		// Repeat-all carries over: the end of the last song wraps to the first one.
		assertEquals("Blue Hour.mp3", DataStore.getInstance(app).getCurrentFile().getmFileName());
		assertTrue(mediaPlayer().isPlaying());
	}

	@Test
	public void previousAfterThePlaylistShrankBelowThePlayingRow() throws Exception {
		// A fourth song is added before the player opens, so the page starts with four rows and
		// Echo as the playing one.
		Harness.addMediaInfo(Harness.writeFile(new File(Harness.dropboxRoot, "Echo.mp3"), 4096), 180000);
		openPlayer("Echo.mp3");
		ListView list = (ListView) player.findViewById(R.id.listview_downloaded);
		assertPlayingRow(list, "Echo.mp3");
		// Echo and Blue Hour are now on the phone, so the page lists only Cold Water and Dust
		Harness.writeFile(new File(FileDropBox.convertFilePathDropToLocal("Echo.mp3")), 10);
		Harness.writeFile(new File(FileDropBox.convertFilePathDropToLocal("Blue Hour.mp3")), 10);
		// The notification makes the page reload its list from the store.
		DataStore.getInstance(app).getNotifier().notifyFileUpdated("/Blue Hour.mp3");
		Harness.idle();
		assertEquals(2, list.getAdapter().getCount());

		// The playing row's index now lies past the two-row list, yet previous must still land on
		// a listed song.
		player.findViewById(R.id.prev).performClick();
		Harness.idle();
		assertEquals("Dust.mp3", text(R.id.trackname));
	}

	// ---- helpers ----

	private void openDropbox() {
		dropbox = Robolectric.buildActivity(com.na.dropbox.MainActivity.class).setup();
		Harness.idle();
		// the stand-in grants the sign-in; the next resume finishes it and lists the root
		dropbox.pause().resume();
		Harness.idle();
	}

	/** Taps a song row of the Dropbox list, as a user would, and returns the player's intent. */
	private Intent tapDropboxSong(String name) {
		if (dropbox == null) {
			openDropbox();
		}
		ListView list = (ListView) dropbox.get().findViewById(R.id.listView_File);
		// A plain tap on the row, so the intent is whatever the Dropbox screen builds for the
		// song.
		rowWithText(list, name).performClick();
		Intent intent = shadowOf(dropbox.get()).getNextStartedActivity();
		assertEquals(AudioStreamPreview.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void openPlayer(String name) {
		// Fully set up and idled, so prepare has run and the song plays before the test begins.
		controller = Robolectric.buildActivity(AudioStreamPreview.class, tapDropboxSong(name)).setup();
		player = controller.get();
		Harness.idle();
		assertTrue(mediaPlayer().isPlaying());
	}

	/** Runs the current song to its end (and the next one's prepare). */
	private void finishSong() {
		MediaPlayer stream = mediaPlayer();
		// The time left comes from the stream itself, so it also works after a seek or a mid-song
		// start.
		int left = stream.getDuration() - stream.getCurrentPosition();
		// 500 ms past the end lets the completion callback run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(left + 500));
		// Runs the next song's prepare, posted by the completion.
		Harness.idle();
	}

	private void waitForDownload(String name) throws InterruptedException {
		FileDropBox file = DataStore.getInstance(app).getFileFromPath("/" + name);
		// The download runs on a real thread, so waiting is in real time and capped at 10 s.
		long deadline = System.currentTimeMillis() + 10000;
		// Gives the download thread time to start before its flag is first read.
		Thread.sleep(100);
		// Returns at the deadline even if the flag is still set, so a stuck download fails the
		// assertions instead of hanging.
		while (file.isDownLoading() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		// the thread sends its message after clearing the flag
		Thread.sleep(300);
		// Delivers the thread's message, which updates the progress bar, icon or error dialog.
		Harness.idle();
	}

	private SeekBar openTimerDialog() {
		player.findViewById(R.id.btn_set_time).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The same dialog has more than one panel; the time-setting panel must be the one showing.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.set_time).getVisibility());
		return (SeekBar) dialog.findViewById(R.id.seekBar1);
	}

	private static void chooseMinutes(SeekBar seekBar, int minutes) {
		seekBar.setProgress(minutes);
		// Setting the progress alone does not fire the stop-tracking callback, which is where the
		// dialog applies the minutes, so it is called by hand.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
	}

	private PopupMenu openPopup() {
		player.findViewById(R.id.btn_menu).performClick();
		// The popup is not a view of the screen, so the shadow's latest popup is how it is
		// reached.
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static void click(PopupMenu popup, MenuItem item) {
		// The listener is called directly, as a tap on the item would call it.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
	}

	private void key(int keyCode) {
		// Goes straight to the activity's key handler, so no focus or window is needed.
		player.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		Harness.idle();
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private static void assertToast(int stringId) {
		assertEquals(RuntimeEnvironment.getApplication().getString(stringId), ShadowToast.getTextOfLatestToast());
	}

	private static void assertIcon(int drawableId, ImageView view) {
		assertEquals(drawableId, shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	private void assertPlayingRow(ListView list, String name) {
		// Gives the list 100 ms to redraw its rows after the playing song changed.
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		int green = app.getResources().getColor(R.color.bar_green);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView line1 = (TextView) row.findViewById(R.id.line1);
			boolean playing = name.equals(line1.getText().toString());
			// The playing row alone has green title text and a visible indicator; every other row
			// must have neither.
			assertEquals(line1.getText() + " marked", playing, line1.getCurrentTextColor() == green);
			assertEquals(playing ? View.VISIBLE : View.GONE, row.findViewById(R.id.play_indicator_gif).getVisibility());
		}
	}

	private static boolean containsName(List<FileDropBox> files, String name) {
		for (FileDropBox file : files) {
			if (file.getmFileName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only direct children are searched, so only rows the list has laid out can match; a missing
	 * row fails the test.
	 */
	static View rowWithText(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (hasText(child, text)) {
				return child;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static boolean hasText(View view, String text) {
		// Matches the whole text only, so one name does not match a longer one.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (hasText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static MediaPlayer mediaPlayer() {
		// The screen's shared MediaPlayer, read fresh each time, since the player may build a new
		// one per song.
		return getStatic("player");
	}

	@SuppressWarnings("unchecked")
	private static <T> T getStatic(String name) {
		try {
			Field field = AudioStreamPreview.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setStatic(String name, Object value) {
		try {
			Field field = AudioStreamPreview.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The player's state is static and Robolectric keeps one class loader for all tests. */
	private static void resetPlayerStatics() {
		// The player is released and the timer cancelled through the class's own methods before
		// the fields are cleared.
		AudioStreamPreview.releasePlayer();
		AudioStreamPreview.cancelSleepTimer();
		AudioStreamPreview.sleepTimerEnd = 0L;
		AudioStreamPreview.streamingMode = false;
		setStatic("instance", null);
		setStatic("playlist", null);
		setStatic("currentFolderPath", null);
		setStatic("previousFile", null);
		setStatic("duration", 0);
		// -1 is the reset value for the buffered position, not 0.
		setStatic("bufferedPosition", -1);
		setStatic("repeatMode", 0);
		// Both shuffle lists are cleared in place, so the same objects stay in the static fields.
		setStatic("shuffleMode", 0);
		((List<?>) getStatic("shuffleQueue")).clear();
		((List<?>) getStatic("shuffleHistory")).clear();
	}
}
