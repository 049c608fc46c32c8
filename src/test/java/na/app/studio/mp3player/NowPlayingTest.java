/*
 * Drives the now-playing screen as a user would, starting from the launcher activity, with the
 * playback service from `Harness` bound for real. Playback is started through
 * `PlaybackUtils.playAll`, and `openNowPlaying` then takes the intent the launcher fired to build
 * the screen. Time is moved with the paused main looper: `Harness.idle` runs only what is due now,
 * while `idleFor` moves the clock forward so progress ticks, song ends and sleep timers fire. The
 * sleep-timer tests depend on `playLongSong` first stretching the first song to two hours.
 * `tearDown` stops the countdown threads and cancels the static timer that a test may leave
 * behind.
 */
package na.app.studio.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.na.android.slidingtabs.MainMusicActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.utils.CustomDialog;

/** The now-playing screen, its queue page and its sleep timer, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
	private MainMusicActivity main;
	private MediaPlaybackService service;
	/**
	 * Kept so a test can pause, stop and destroy the screen it opened, as when the user leaves it.
	 */
	private ActivityController<MediaPlaybackActivity> screen;

	@Before
	public void setUp() throws Exception {
		// Must come before the launcher is built, so the media store and bound service exist when
		// it loads its lists.
		Harness.setUp();
		service = Harness.service;
		main = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
		// Lets the service connection and list loading posted during setup complete.
		Harness.idle();
	}

	@After
	public void tearDown() {
		// ends the dialog's countdown threads on their next poll
		CustomDialog.timerRunning = false;
		// The timer lives in `PlaybackUtils` statics, so a pending one would otherwise run into
		// the next test.
		PlaybackUtils.cancelSleepTimer();
	}

	private MediaPlaybackActivity openNowPlaying() {
		main.findViewById(R.id.btn_now_playing).performClick();
		// Robolectric records a started activity instead of launching it, so the screen is built
		// from the exact intent the button fired.
		Intent intent = shadowOf(main).getNextStartedActivity();
		screen = Robolectric.buildActivity(MediaPlaybackActivity.class, intent).setup();
		Harness.idle();
		return screen.get();
	}

	private static void idleFor(Duration d) {
		// Moves the clock forward by `d` and runs every task due up to then, such as the
		// once-a-second progress updates.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	private static String text(MediaPlaybackActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int image(MediaPlaybackActivity a, int id) {
		// Compares drawables by the resource they were inflated from, since image buttons swap
		// between resources such as pause and play.
		return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsCurrentSongWithTimesSeekAndControls() throws Exception {
		// Index 0 is the first sample song, 201000 ms long, so the total time reads 3:21.
		PlaybackUtils.playAll(main, MainMusicActivity.trackList, 0);
		MediaPlaybackActivity a = openNowPlaying();
		assertEquals("Evening Song", text(a, R.id.trackname));
		assertEquals("Anna Bell", text(a, R.id.artistname));
		assertEquals("3:21", text(a, R.id.totaltime));
		assertEquals("0:00", text(a, R.id.currenttime));
		assertEquals(View.GONE, a.findViewById(R.id.no_song_txt).getVisibility());
		assertEquals(R.drawable.pause, image(a, R.id.pause));

		idleFor(Duration.ofMillis(10500));
		assertEquals("0:10", text(a, R.id.currenttime));
		SeekBar bar = a.findViewById(R.id.progress);
		// The bar counts 0..1000 across the song, so 10 s of 201 s gives 1000 * 10 / 201 = 49,
		// with one step of slack for rounding.
		assertTrue(Math.abs(bar.getProgress() - 1000 * 10 / 201) <= 1);
		// the user drags the bar to its middle
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		Harness.idle();
		assertEquals(100500, service.position());
		assertEquals("1:40", text(a, R.id.currenttime));

		a.findViewById(R.id.pause).performClick();
		Harness.idle();
		assertFalse(service.isPlaying());
		assertEquals(R.drawable.play, image(a, R.id.pause));
		a.findViewById(R.id.pause).performClick();
		// No idle is needed here, since resuming shows on the service at once.
		assertTrue(service.isPlaying());

		a.findViewById(R.id.next).performClick();
		Harness.idle();
		assertEquals("Morning Light", text(a, R.id.trackname));
		assertEquals("3:05", text(a, R.id.totaltime));
		a.findViewById(R.id.prev).performClick();
		Harness.idle();
		assertEquals("Evening Song", text(a, R.id.trackname));
		// at the song's end the service goes on and the screen follows
		idleFor(Duration.ofSeconds(202));
		assertEquals("Morning Light", text(a, R.id.trackname));
		assertEquals("3:05", text(a, R.id.totaltime));
	}

	@Test
	public void playsLocalFileGivenAsData() throws Exception {
		File file = new File(Harness.dropboxRoot, "Blue Hour.mp3");
		// A plain file Uri with no media-store row, so the screen falls back to the file name and
		// the unknown-artist text.
		Intent intent = new Intent(main, MediaPlaybackActivity.class).setData(Uri.fromFile(file));
		MediaPlaybackActivity a = Robolectric.buildActivity(MediaPlaybackActivity.class, intent).setup().get();
		Harness.idle();
		assertTrue(service.isPlaying());
		assertEquals(file.getAbsolutePath(), service.getPath());
		assertEquals("Blue Hour.mp3", text(a, R.id.trackname));
		assertEquals(a.getString(R.string.unknown_artist_name), text(a, R.id.artistname));
		// The duration comes from the 150000 ms registered for Blue Hour in `Harness`.
		assertEquals("2:30", text(a, R.id.totaltime));
	}

	private static RecyclerView queue(MediaPlaybackActivity a) {
		idleFor(Duration.ofMillis(100)); // a layout pass
		return a.findViewById(R.id.listview_downloaded);
	}

	private static void assertRows(RecyclerView rows, int playing, String... titles) {
		// The child count equals the row count only if every row was laid out, which the four-song
		// queue fits.
		assertEquals(titles.length, rows.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			View row = rows.getChildAt(i);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.track_name)).getText().toString());
			// Only the playing row shows the animated indicator; every other row hides it
			// completely.
			assertEquals(i == playing ? View.VISIBLE : View.GONE, row.findViewById(R.id.play_indicator_gif).getVisibility());
		}
	}

	@Test
	public void queuePageListsQueueMarksPlayingAndPlaysTappedRow() throws Exception {
		// Starting at index 1 checks that the marker follows the queue position and not the first
		// row.
		PlaybackUtils.playAll(main, MainMusicActivity.trackList, 1);
		MediaPlaybackActivity a = openNowPlaying();
		assertRows(queue(a), 1, "Evening Song", "Morning Light", "Night Train", "River Road");

		queue(a).getChildAt(3).performClick();
		Harness.idle();
		assertEquals(3, service.getQueuePosition());
		assertEquals("River Road", text(a, R.id.trackname));
		assertRows(queue(a), 3, "Evening Song", "Morning Light", "Night Train", "River Road");

		// another screen plays an album: the queue page reloads
		List<AudioInfor> album = PlaybackUtils.getAlbums().get(0).getListAudioChild();
		PlaybackUtils.playAll(main, album, 2);
		Harness.idle();
		assertRows(queue(a), 2, "Evening Song", "Morning Light", "Night Train");
	}

	/** The first song lasts long enough to outlive the timers. */
	private void playLongSong() throws Exception {
		// Registering again overwrites the song's entry in the duration map, so the next prepare
		// sees 120 minutes instead of 201 s.
		Harness.addMediaInfo(new File(MainMusicActivity.trackList.get(0).getAudioPath()), 120 * 60000);
		PlaybackUtils.playAll(main, MainMusicActivity.trackList, 0);
		Harness.idle();
	}

	/**
	 * Setting the progress alone does not fire the stop-tracking callback, which is where the
	 * dialog applies the choice, so it is called by hand.
	 */
	private static void chooseMinutes(MediaPlaybackActivity a, int minutes) {
		a.findViewById(R.id.btn_set_time).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		SeekBar bar = dialog.findViewById(R.id.seekBar1);
		bar.setProgress(minutes);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		dialog.dismiss();
		Harness.idle();
	}

	@Test
	public void timerDialogSetsPausesAndCancels() throws Exception {
		playLongSong();
		MediaPlaybackActivity a = openNowPlaying();
		assertEquals(R.drawable.ic_timer, image(a, R.id.btn_set_time));
		chooseMinutes(a, 30);
		// The end is set in wall-clock time; 5 s of slack covers the time the steps take.
		assertTrue(Math.abs(PlaybackUtils.sleepTimerEnd - System.currentTimeMillis() - 30 * 60000) < 5000);
		assertEquals(R.drawable.ic_timer_enable, image(a, R.id.btn_set_time));
		// back to the launcher for a while, then the screen again
		screen.pause().stop().destroy();
		// 29 of the 30 minutes pass with the screen gone, so any firing must come from the timer
		// kept outside the activity.
		idleFor(Duration.ofMinutes(29));
		assertTrue(service.isPlaying());
		a = openNowPlaying();
		assertEquals(R.drawable.ic_timer_enable, image(a, R.id.btn_set_time));
		// Two more minutes put the clock one minute past the 30 minute end.
		idleFor(Duration.ofMinutes(2));
		assertFalse(service.isPlaying());
		assertEquals(0, PlaybackUtils.sleepTimerEnd);
		assertEquals(R.drawable.ic_timer, image(a, R.id.btn_set_time));

		// Resumes playback paused by the timer, so the cancel below can be checked against a
		// playing service.
		a.findViewById(R.id.pause).performClick();
		chooseMinutes(a, 30);
		// Zero minutes cancels the pending 30 minute timer rather than setting an immediate one.
		chooseMinutes(a, 0);
		assertEquals(0, PlaybackUtils.sleepTimerEnd);
		assertEquals(R.drawable.ic_timer, image(a, R.id.btn_set_time));
		screen.pause().stop().destroy();
		// 31 minutes is past where the cancelled timer would have fired.
		idleFor(Duration.ofMinutes(31));
		assertTrue(service.isPlaying());
	}

	@Test
	public void timerDialogCountsDownAfterTwoQuickMoves() throws Exception {
		playLongSong();
		MediaPlaybackActivity a = openNowPlaying();
		chooseMinutes(a, 30);
		// the dialog again, with the timer pending: the slider is moved twice in a row
		a.findViewById(R.id.btn_set_time).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar bar = dialog.findViewById(R.id.seekBar1);
		for (int minutes : new int[] { 20, 10 }) {
			bar.setProgress(minutes);
			shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		}
		// the countdown ticks each real second, a new one after waiting up to 3 s for the last to end
		Thread.sleep(6000);
		Harness.idle();
		// The 10 minute choice counts down from its first whole minute, so after a few real
		// seconds the display shows 9.
		assertEquals(" 9 ", ((TextView) dialog.findViewById(R.id.txtItem2)).getText().toString());
		dialog.dismiss();
	}

	@Test
	public void newTimerReplacesOldAndCancelStopsIt() throws Exception {
		playLongSong();
		PlaybackUtils.startSleepTimer(30);
		// The 10 minute timer replaces the 30 minute one, so playback stops at the 10 minute mark
		// only.
		PlaybackUtils.startSleepTimer(10);
		idleFor(Duration.ofMinutes(9));
		assertTrue(service.isPlaying());
		idleFor(Duration.ofMinutes(2));
		assertFalse(service.isPlaying());
		service.play();
		// After 36 minutes in all the replaced 30 minute timer would have fired, so playback must
		// still be on.
		idleFor(Duration.ofMinutes(25)); // the 30 minutes one is gone
		assertTrue(service.isPlaying());

		PlaybackUtils.startSleepTimer(5);
		// A timer cancelled before it fires leaves playback alone for its whole span.
		PlaybackUtils.cancelSleepTimer();
		idleFor(Duration.ofMinutes(10));
		assertTrue(service.isPlaying());
	}
}
