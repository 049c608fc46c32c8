/*
 * Tests the sleep timer on the settings screen, opened from the launcher's settings button,
 * against the service `Harness` binds. The screen starts a real thread that sleeps one second per
 * tick. Tests end it with `runOut`, which interrupts each sleep, instead of waiting minutes.
 * `assertState` checks the rule the screen keeps: Start and the field are enabled only while idle,
 * Cancel only while a timer runs, and the running minutes are saved in preferences so a reopened
 * screen shows them. A start is refused, and nothing is saved, when nothing is playing, when the
 * input is empty or zero, or when the service has disconnected.
 */
package na.app.studio.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.widget.ImageButton;
import android.widget.Toolbar;

import com.na.android.slidingtabs.MainMusicActivity;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings screen's sleep timer, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private MainMusicActivity main;
	private Intent settings;

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		main = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
		Harness.idle();
		main.findViewById(R.id.btn_settings).performClick();
		// Captured once and reused by `open`, so each test can rebuild the screen as the launcher
		// starts it.
		settings = shadowOf(main).getNextStartedActivity();
	}

	private ActivityController<SettingActivity> open() {
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, settings).setup();
		Harness.idle();
		return c;
	}

	/**
	 * The screen opens before playback starts, so it has to notice the new song through the bound
	 * service.
	 */
	private SettingActivity openWhilePlaying() {
		SettingActivity s = open().get();
		PlaybackUtils.playAll(main, MainMusicActivity.trackList, 0);
		Harness.idle();
		return s;
	}

	private static void start(SettingActivity s, String minutes) {
		s.minutesInput.setText(minutes);
		s.startButton.performClick();
	}

	/** Start, Cancel and the field enabled; the minutes shown; the saved minutes. */
	private static void assertState(SettingActivity s, boolean idle, String shown, int saved) {
		// `idle` means no timer runs; the three controls must then all be the opposite way from
		// Cancel.
		assertEquals(idle, s.startButton.isEnabled());
		assertEquals(idle, s.minutesInput.isEnabled());
		assertEquals(!idle, s.cancelButton.isEnabled());
		assertEquals(shown, s.minutesInput.getText().toString());
		// The preferences file `my_data` stores the running minutes under `minute`; 0 means no
		// timer is saved.
		assertEquals(saved, s.getSharedPreferences("my_data", 0).getInt("minute", 0));
	}

	/**
	 * The timer thread sleeps a real second a tick; an interrupt ends a sleep at once (the loop
	 * goes on after it), so interrupting it counts its ticks through without waiting.
	 */
	private static void runOut(Thread timer) throws InterruptedException {
		PrintStream err = System.err; // each interrupt prints a stack trace
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		try {
			// At most 10000 tries of up to 1 ms each bound the wait at about 10 s or more; a
			// thread still alive after that fails the test.
			for (int i = 0; i < 10000 && timer.isAlive(); i++) {
				timer.interrupt();
				timer.join(1);
			}
		} finally {
			// Restored in `finally`, so a failing join still gives later tests their error output
			// back.
			System.setErr(err);
		}
		assertFalse(timer.isAlive());
	}

	@Test
	public void startCancelAndSavedState() throws Exception {
		ActivityController<SettingActivity> c = open();
		SettingActivity s = c.get();
		Toolbar bar = s.findViewById(R.id.settingbar);
		assertEquals("Settings", bar.getTitle().toString());
		assertEquals(s.getString(R.string.nothing_playing), bar.getSubtitle().toString());

		// Nothing is playing yet, so 5 is refused: the controls stay idle and 0 is saved.
		start(s, "5"); // nothing plays
		assertState(s, true, "5", 0);
		PlaybackUtils.playAll(main, MainMusicActivity.trackList, 0);
		Harness.idle();
		// Empty and zero input are refused even while a song plays.
		start(s, "");
		assertState(s, true, "", 0);
		start(s, "0");
		assertState(s, true, "0", 0);
		start(s, "5");
		assertState(s, false, "5", 5);
		Thread timer = s.timerThread;
		assertTrue(timer.isAlive());

		// leave and come back: the running state shows, and Cancel there stops the timer
		c.pause().stop().destroy();
		// A new screen instance restores the running state from the saved minutes while the old
		// thread is still alive.
		c = open();
		s = c.get();
		assertState(s, false, "5", 5);
		s.cancelButton.performClick();
		assertState(s, true, "", 0);
		// The cancelled thread is run to its end, and the song still playing shows it paused
		// nothing.
		runOut(timer);
		assertTrue(Harness.service.isPlaying());

		// the toolbar's back arrow closes the screen
		bar = s.findViewById(R.id.settingbar);
		// The toolbar's navigation button is its only `ImageButton` child, so clicking each one
		// presses back.
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof ImageButton) {
				bar.getChildAt(i).performClick();
			}
		}
		assertTrue(s.isFinishing());
	}

	@Test
	public void timerPausesServiceWhenMinutesAreUp() throws Exception {
		SettingActivity s = openWhilePlaying();
		start(s, "1");
		// Runs all 60 one-second ticks at once; the timer then pauses the service and the screen
		// returns to idle.
		runOut(s.timerThread);
		Harness.idle();
		assertFalse(Harness.service.isPlaying());
		assertState(s, true, "", 0);
	}

	@Test
	public void startAfterTheServiceDisconnectedDoesNothing() throws Exception {
		SettingActivity s = openWhilePlaying();
		// the service's process dies: the system tells each bound connection
		ComponentName name = new ComponentName(main, MediaPlaybackService.class);
		// The connections are copied first, so a callback that changes the bound list cannot break
		// the loop.
		for (ServiceConnection c : new ArrayList<ServiceConnection>(shadowOf(main.getApplication()).getBoundServiceConnections())) {
			c.onServiceDisconnected(name);
		}
		start(s, "5");
		assertState(s, true, "5", 0);
	}

	@Test
	public void cancelThenStartAgainEndsTheCancelledTimer() throws Exception {
		SettingActivity s = openWhilePlaying();
		start(s, "5");
		Thread cancelled = s.timerThread;
		// A `TIMED_WAITING` state means the thread is asleep inside its first tick, so the cancel
		// lands mid-countdown.
		while (cancelled.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(1); // the timer is in its first tick
		}
		s.cancelButton.performClick();
		start(s, ""); // nothing starts
		start(s, "10");
		assertState(s, false, "10", 10);
		// The cancelled thread is driven to what would have been its end; if it still acted, the
		// service would stop.
		runOut(cancelled);
		assertTrue(Harness.service.isPlaying());
		s.cancelButton.performClick();
		runOut(s.timerThread);
		assertTrue(Harness.service.isPlaying());
	}

	@Test
	public void cancelInTheTimersLastSecondKeepsTheMusicPlaying() throws Exception {
		SettingActivity s = openWhilePlaying();
		start(s, "1");
		s.totalSeconds = 1; // the last second of the timer, without waiting out the minute
		// Waits until the thread is sleeping in that last tick, so the cancel arrives just before
		// the pause would fire.
		while (s.timerThread.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(1);
		}
		s.cancelButton.performClick();
		runOut(s.timerThread);
		assertTrue(Harness.service.isPlaying());
	}
}
