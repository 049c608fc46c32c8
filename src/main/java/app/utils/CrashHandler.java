/*
 * Records an uncaught exception's stack trace, then hands the exception on and ends the process.
 * The trace is written to a crash log file, replacing any earlier one, and also logged through
 * log4j. After that, all app notifications are cleared, the handler that was the default when this
 * one was built is called, and the process exits. The constructor fills the static directory and
 * file paths that writeCrashLog reads, so writeCrashLog depends on at least one instance having
 * been built first.
 */
package app.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.na.dropbox.DataStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.log4j.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static String crashFilePath ;
    private NotificationManager notificationManager;
    private static String logDir;
    public CrashHandler(Context appContext) {
        // Captured at construction, so once this instance is installed as the default it passes
        // crashes to the previous handler rather than to itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        logDir = DataStore.logDir;
        // These paths are static, so each new instance overwrites them for every caller of
        // writeCrashLog.
        crashFilePath = new File(logDir, "crashlog.txt").getAbsolutePath();
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        final Writer stackTraceWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stackTraceWriter);
        ex.printStackTrace(printWriter);
        final String stackTrace = stackTraceWriter.toString();
        // Failures while writing or logging are caught here, so they cannot stop the notification
        // clearing and the hand-off below.
        try {
            CrashHandler.writeCrashLog(stackTrace);
            final Logger logger = Logger.getLogger(CrashHandler.class);

            logger.error("SaveLogUncaughtExceptionHandler exceptionAsString: " + stackTrace);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (notificationManager != null) {
            try {
                // Catches Throwable so that a failure here cannot skip the call to the previous
                // handler.
                notificationManager.cancelAll();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        defaultHandler.uncaughtException(thread, ex);
        // Runs only after the previous handler returns, and ends the process with a non-zero
        // status.
        System.exit(1);

    }

    /**
     * Each call deletes the old file first, so the log holds only the latest crash. If the file
     * cannot be created or is not readable and writable, the method returns without writing.
     */
    public static void writeCrashLog(String dataLog) {
        File logDirFile = new File(logDir);
        if (!logDirFile.exists()) {
            logDirFile.mkdirs();
        }
        File logFile = new File(crashFilePath);
        if (logFile.exists()) {
            logFile.delete();
            logFile = new File(crashFilePath);
        }
        // Starts true, so the access check below decides. If createNewFile throws, the flag stays
        // true, but canRead on the missing file fails and the method returns.
        boolean sucess = true;
        if (!logFile.exists()) {
            try {
                sucess = logFile.createNewFile();
            } catch (Exception ex) {

            }
        }

        if (sucess) {
            sucess = logFile.canRead() && logFile.canWrite();
        }
        if (!sucess) {
            return;
        }

        try {
            BufferedWriter logWriter = new BufferedWriter(new FileWriter(crashFilePath));
            logWriter.write(dataLog);
            logWriter.flush();
            logWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
