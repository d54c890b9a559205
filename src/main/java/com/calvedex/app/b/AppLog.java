/*
 * Sends debug, info and error messages to logcat and optionally to a log file on external storage.
 * The static block runs once, on first use of the class, and sets up the file logger only if
 * GlobalState.fileLogEnabled is already true then. Each log method also needs a non-null logger,
 * so setting the flag later never starts file logging. Logcat output is checked on every call and
 * can be toggled at any time.
 */
package com.calvedex.app.b;

import android.os.Binder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AppLog {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS: ", Locale.getDefault());
    private static final Date lastDate = new Date();
    private static Logger logger;
    private static FileHandler fileHandler;

    static {
        try {
            if (GlobalState.fileLogEnabled) {
                logger = Logger.getLogger(AppLog.class.getName());
                logger.setLevel(Level.ALL);
                logger.setUseParentHandlers(false);
                final File dir = new File(Environment.getExternalStorageDirectory(), "sexoffender"); //디렉토리 생성
                if (!dir.exists()) {
                    dir.mkdir();
                }


                // 파일 이름/경로를 생성한다.
                String sFileName = Environment.getExternalStorageDirectory() + "/sexoffender/" + File.separator + "SexOffender_Log_" + FileNameHelper.getSuffix();

                // The logger has no handler yet and parent handlers are off, so this message
                // reaches only logcat, not the file.
                logDebug("SexOffender LogWrapper", "Log file name = " + sFileName);

                // Size limit is 1024*1024*1024 = 1,073,741,824 bytes with one file in the
                // rotation, and append mode keeps earlier contents across restarts.
                fileHandler = new FileHandler(sFileName, 1024 * 1024 * 1024, 1, true);
               
                fileHandler.setFormatter(new Formatter() {
                    @Override
                    public String format(LogRecord r) {
                        // The shared Date is set to the time of formatting, not the record's own
                        // time; no newline is added because the log methods already end each
                        // message with one.
                        lastDate.setTime(System.currentTimeMillis());
                        return new StringBuilder(80).append(dateFormat.format(lastDate)).append(r.getMessage()).toString();
                    }
                });
                logger.addHandler(fileHandler);
            }
            logDebug("SexOffender LogWrapper", "init success");
        } catch (Exception e) {
        	logDebug("SexOffender LogWrapper", "init failure");
        }
    }


    public static void logDebug(String tag, String text) {
        // File lines mimic logcat: level letter, tag, process id from Binder.getCallingPid, then
        // the text.
        if (GlobalState.fileLogEnabled && logger != null)
            logger.log(Level.FINE, String.format("D/%s(%d): %s\n", tag, Binder.getCallingPid(), text));
        if (GlobalState.logcatEnabled)
        Log.d(tag, text);
    }

    public static void logError(String tag, String text) {
    	if (GlobalState.fileLogEnabled && logger != null)
            logger.log(Level.SEVERE, String.format("E/%s(%d): %s\n", tag, Binder.getCallingPid(), text));
    	if (GlobalState.logcatEnabled)
        Log.e(tag, text);
    }

    public static void logInfo(String tag, String text) {
    	if (GlobalState.fileLogEnabled && logger != null)
            logger.log(Level.INFO, String.format("I/%s(%d): %s\n", tag, Binder.getCallingPid(), text));
        if (GlobalState.logcatEnabled)
        Log.i(tag, text);
    }



}
