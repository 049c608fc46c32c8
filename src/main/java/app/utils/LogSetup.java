package app.utils;

import android.content.Context;
import android.os.Environment;

import com.na.dropbox.DataStore;
import com.ypyproductions.utils.StorageUtils;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Configures log4j through LogConfigurator: a rolling log file when storage allows it, plus LogCat
 * output depending on app config.
 */
public class LogSetup {
    private LogConfigurator logConfig;
    private static Logger logger = Logger.getLogger(LogSetup.class);
    int count = 0;
    Context context;
    public LogSetup(Context context) {
        this.context = context;
    }

    /**
     * Ham check xem thiet bi co the ghi hoac ghi file o tren dien thoai hay
     * khong
     */
    public void checkExternalStorage() {
        // Only MEDIA_MOUNTED counts as writable. Every state other than MEDIA_MOUNTED_READ_ONLY
        // clears both flags.
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
            logger.info(" mExternalStorageAvailable = mExternalStorageWriteable = true");
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
            logger.info(" mExternalStorageAvailable =  true; mExternalStorageWriteable = false");
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need
            // to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
            logger.info(" mExternalStorageAvailable = mExternalStorageWriteable = false");
        }
        configureLogger(mExternalStorageAvailable, mExternalStorageWriteable);
    }

    public void configureLogger(boolean cardAvailable, boolean writeable) {
        logConfig = new LogConfigurator();
        File logFile;
        String logPath = DataStore.logDir;
        logFile = null;
        // Directory choice: external "/logs" first, then the app's private files dir when there is
        // no external storage or the lookup throws NullPointerException, and DataStore.logDir
        // only if both yield null.
        if (StorageUtils.hasExternalStorage()) {
            try {
                String folderName = "/logs";
                logFile = com.ypyproductions.utils.DirectoryUtils.getExternalDir(context, folderName);
                if (!logFile.exists()) {
                    logFile.mkdirs();
                }
            } catch (NullPointerException ex) {
                logFile = getLogDir(context, "/logs");
            }
        } else {
            logFile = getLogDir(context, "/logs");
        }

        if (logFile == null) {
            File logDire = new File(logPath);
            if (!logDire.exists()) {
                try {
                    logDire.mkdirs();
                } catch (Exception ex) {
                }
            }
        } else {
            logPath = logFile.getPath();
        }
        logFile = new File(logPath + File.separator
                + "soundclound.log");
        boolean sucess = true;
        if (!logFile.exists()) {
            sucess = false;
            try {
                sucess = logFile.createNewFile();
            } catch (Exception ex) {

            }
        }
        if (sucess) {
            sucess = logFile.canRead() && logFile.canWrite();
        }

        // The file appender is used only when storage is mounted writable and the log file exists
        // and can be read and written. Otherwise no file is written.
        if (!(cardAvailable && writeable && sucess)) {
            logConfig.setUseFileAppender(false);
        } else {
            logger.info("Log location: " + logPath);
            logConfig.setFileName(logPath + File.separator
                    + "soundclound.log");
            logConfig.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
            // Each file rolls over at 3 * 1024 * 1024 = 3,145,728 bytes and two backups are kept,
            // so the logs take about 9 MB at most.
            logConfig.setMaxFileSize(3 * 1024 * 1024);
            logConfig.setImmediateFlush(true);
            logConfig.setMaxBackupSize(2);
            logConfig.setUseFileAppender(true);
        }
        // LogCat output is turned on only while MessageCodes is not ready.
        if(com.na.dropbox.MessageCodes.getInstance().ready) {
            logConfig.setUseLogCatAppender(false);
        }else {
            logConfig.setUseLogCatAppender(true);
        }

        logConfig.setRootLevel(Level.DEBUG);
        // Everything logs at DEBUG except org.apache loggers, which are held to ERROR.
        logConfig.setLevel("org.apache", Level.ERROR);
        logConfig.configure();
    }

    /**
     * Private files dir plus folderName, created if missing. It is returned whether or not mkdirs
     * succeeds.
     */
    public File getLogDir(Context context, String folderName) {
        File realHomeDir = new File(context.getFilesDir().getPath() + "/"
                + folderName);
        if (!realHomeDir.exists()) {
            realHomeDir.mkdirs();
        }
        return realHomeDir;
    }


}
