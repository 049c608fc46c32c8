/*
 * Robolectric tests for crash logging and for log routing. The crash test installs its own default
 * handler and starts MainActivity, which puts its crash handler in front of that handler. It then
 * lets a worker thread die and compares the trace in crashlog.txt with what was passed on. The log
 * setup tests run LogSetup.checkExternalStorage under different storage states and
 * MessageCodes.ready values and check whether lines reach the file, LogCat, or both. tearDown
 * restores the default handler, the ready flag and the log4j configuration, because all three are
 * process-wide and would otherwise leak into later tests.
 */
package app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.na.dropbox.DataStore;
import com.na.dropbox.MainActivity;
import com.na.dropbox.MessageCodes;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import na.app.studio.mp3player.Harness;

/** The crash log and the log setup that the Dropbox screen installs when it starts. */
@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {
	/**
	 * Captured when the test instance is built, before any test replaces it, so tearDown puts back
	 * the handler the runner had.
	 */
	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(original);
		MessageCodes.getInstance().ready = false;
		// Drops the appenders that LogSetup added, so the next test's loggers start without the
		// file appender.
		LogManager.resetConfiguration();
	}

	private static String read(File file) throws Exception {
		// readAllBytes throws if the file is missing, so an absent log fails the test instead of
		// returning an empty string.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static boolean inLogCat(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// This is a substring match, so any text the log layout puts around the message does
			// not matter.
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void crashAfterTheDropboxScreenStartedIsWrittenToCrashlogAndPassedOn() throws Exception {
		// The system's handler ends the process and never returns; this one throws instead, so
		// that CrashHandler does not reach its System.exit.
		final Throwable[] passedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			passedOn[0] = e;
			throw new IllegalStateException("process ends here");
		});
		Robolectric.buildActivity(MainActivity.class).setup();
		Harness.idle();

		Thread worker = new Thread(() -> {
			throw new RuntimeException("boom");
		});
		worker.start();
		// join makes sure the uncaught exception has gone through the activity's handler and on to
		// the one above before the assertions run.
		worker.join();

		assertEquals("boom", passedOn[0].getMessage());
		StringWriter trace = new StringWriter();
		passedOn[0].printStackTrace(new PrintWriter(trace));
		// The comparison is equality, not containment: the crash log must hold exactly the one
		// stack trace and nothing more.
		assertEquals(trace.toString(), read(new File(DataStore.logDir, "crashlog.txt")));
	}

	@Test
	public void logSetupWritesSoundcloundLogAndLogCat() throws Exception {
		// The state is set before setup so that LogSetup, run while the activity starts, takes the
		// writable-storage branch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(MainActivity.class).setup();

		File log = new File(Environment.getExternalStorageDirectory(), "logs/soundclound.log");
		assertTrue(read(log).contains("onResume"));
		assertTrue(inLogCat(MainActivity.class.getName(), "onResume"));
	}

	@Test
	public void logSetupBranches() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Logger logger = Logger.getLogger("logfiles");
		File log = new File(Environment.getExternalStorageDirectory(), "logs/soundclound.log");

		// Storage not writable: LogCat only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		new LogSetup(activity).checkExternalStorage();
		logger.info("read-only line");
		assertFalse(log.exists());
		// File.length is 0 for a missing file as well, so this check holds whether the internal
		// copy was never created or stayed empty.
		assertEquals(0, new File(activity.getFilesDir(), "logs/soundclound.log").length());
		assertTrue(inLogCat("logfiles", "read-only line"));

		// Ready: the file only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MessageCodes.getInstance().ready = true;
		// A fresh LogSetup reads the new state; with ready set, lines go to the file and no longer
		// to LogCat, as the last assertion checks.
		new LogSetup(activity).checkExternalStorage();
		logger.info("ready line");
		assertTrue(read(log).contains("ready line"));
		assertFalse(inLogCat("logfiles", "ready line"));
	}
}
