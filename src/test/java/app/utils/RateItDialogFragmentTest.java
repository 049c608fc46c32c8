/*
 * Drives the launcher through many starts and simulated days to test when the rate prompt appears
 * and what each button does. start builds a new launcher and destroys the previous one.
 * startWithoutPrompt repeats start while asserting that no dialog appears. passDays moves the main
 * looper clock forward. The open count and timing persist in the launcher's shared preferences, so
 * state carries from start to start within a test, and clearing "APP_RATER" begins afresh.
 */
package app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.na.android.slidingtabs.MainMusicActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import na.app.studio.mp3player.Harness;
import na.app.studio.mp3player.R;

/**
 * The rate prompt as the launcher runs it. app.utils is instrumented so that its
 * System.currentTimeMillis() follows Robolectric's clock, which idleFor moves on by days.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.utils")
public class RateItDialogFragmentTest {
	/**
	 * Only one launcher is alive at a time; the open count and started activities are always read
	 * from this instance.
	 */
	private ActivityController<MainMusicActivity> last;

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
	}

	/**
	 * Starts the launcher once, leaving it in {@link #last}; returns the rate dialog if it shows.
	 * The launcher counts a start in onCreate and shows the dialog from its fragment manager, so a
	 * start that is not looked at stops after onStart; a start the user answers is run in full.
	 */
	private AlertDialog start(boolean full) {
		if (last != null) {
			// The old launcher is destroyed so that only one activity and one fragment manager
			// exist when the dialog is looked up.
			last.destroy();
		}
		last = Robolectric.buildActivity(MainMusicActivity.class);
		if (full) {
			last.setup();
		} else {
			last.create().start();
		}
		Harness.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog can return a dialog that is dismissed or left from an earlier start, so
		// only a showing dialog counts. The cast holds because the rate prompt is an AlertDialog.
		return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	private AlertDialog start() {
		return start(true);
	}

	/** Starts the launcher n times; fails if the rate dialog shows on any of them. */
	private void startWithoutPrompt(int n) {
		for (int i = 0; i < n; i++) {
			assertNull("prompt at start " + (i + 1), start(false));
		}
	}

	private static void passDays(int days) {
		// idleFor advances the clock and runs any main-thread tasks that fall due; with the
		// instrumentation, the code's currentTimeMillis reads this same clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(days));
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling lets the click's started activity or toast be recorded before the caller asserts
		// on it.
		Harness.idle();
	}

	@Test
	public void rateShowsAfterElevenStartsAndThreeDaysAndOpensTheStore() {
		// Worked case: starts 1 to 10 show nothing. After four days, start 11 meets both the start
		// count and the day count, so it prompts.
		startWithoutPrompt(10);
		assertEquals(10, AppOpenCounter.getOpenCount(last.get()));
		passDays(4);
		AlertDialog dialog = start();
		assertEquals(11, AppOpenCounter.getOpenCount(last.get()));
		assertEquals("Rate MP3 Player", shadowOf(dialog).getTitle().toString());

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(last.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=na.app.studio.mp3player", store.getDataString());
		// Rated: no prompt again, however many starts and days follow.
		passDays(4);
		startWithoutPrompt(12);
	}

	@Test
	public void dialogRestoredAfterTheProcessDiedShowsItsTextsAndRates() {
		startWithoutPrompt(10);
		passDays(4);
		assertNotNull(start());
		// A new process: nothing has called showIfNeeded, and the system restores the dialog.
		for (String field : new String[] { "context", "appName", "rateTitle", "rateMessage" }) {
			// Nulling these statics mimics a new process, so the restored dialog must rebuild its
			// title, message and context from the activity alone.
			ReflectionHelpers.setStaticField(RateItDialogFragment.class, field, null);
		}
		last.recreate();
		Harness.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Rate MP3 Player", shadowOf(dialog).getTitle().toString());
		assertEquals(last.get().getString(R.string.rate_message, "MP3 Player"), shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=na.app.studio.mp3player",
				shadowOf(last.get()).getNextStartedActivity().getDataString());
	}

	@Test
	public void rateFallsBackToTheWebStoreThenToAToast() {
		// With checkActivities on, startActivity throws when nothing resolves the intent. The
		// market link therefore fails, and the dialog has to fall back to the web link.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=na.app.studio.mp3player"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Browse";
		// Only the http link gets a resolving activity; the market: link stays unresolvable.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
		startWithoutPrompt(10);
		passDays(4);
		click(start(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(web.getData(), shadowOf(last.get()).getNextStartedActivity().getData());

		// No app at all for either link (a new install's prompt): a toast.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(web, "browser");
		// Clearing the rater preferences resets the count and the rated state left by the first
		// click, so ten more starts and a fourth day prompt again.
		last.get().getSharedPreferences("APP_RATER", 0).edit().clear().commit();
		startWithoutPrompt(10);
		passDays(4);
		click(start(), AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(last.get()).getNextStartedActivity());
		assertEquals("You don't have any app that can open this link", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void laterWaitsForAnotherRoundAndNeverStopsThePrompts() {
		startWithoutPrompt(10);
		passDays(4);
		click(start(), AlertDialog.BUTTON_NEUTRAL);
		passDays(4);
		// The round starts over: ten more starts are not enough, the eleventh prompts.
		startWithoutPrompt(10);
		// Unlike the neutral button, the negative button opens nothing and ends the prompts:
		// twelve starts after four more days show none.
		click(start(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(last.get()).getNextStartedActivity());
		passDays(4);
		startWithoutPrompt(12);
	}

	@Test
	public void launchAndDayRules() {
		// Worked case: start 1, then four days, then starts 2 to 9, then start 10 at 415, none of
		// which prompt; the recreate keeps the count at 10, and start 11 prompts.
		startWithoutPrompt(1);
		passDays(4);
		// Days enough: the starts alone hold the prompt back until the eleventh.
		startWithoutPrompt(8);
		assertNull(start());
		// A recreated launcher (a rotation) is not a new start.
		last.recreate();
		Harness.idle();
		assertEquals(10, AppOpenCounter.getOpenCount(last.get()));
		AlertDialog dialog = start(false);
		assertNotNull("no prompt at start 11", dialog);
		click(dialog, AlertDialog.BUTTON_NEUTRAL);

		// Starts enough: the days since the last prompt hold it back until three have passed.
		startWithoutPrompt(11);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(3).minusMinutes(1));
		startWithoutPrompt(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertNotNull(start(false));
	}
}
