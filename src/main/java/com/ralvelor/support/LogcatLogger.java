/*
 * Writes log messages to Android logcat. The static helpers also append each recorded entry to an
 * in-memory history as three consecutive strings (timestamp, tag, message), while the Logger
 * interface methods write only to logcat. The history is shared by the whole process, and nothing
 * here removes entries from it.
 */
package com.ralvelor.support;

import android.util.Log;

import com.ralvelor.b.api.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class LogcatLogger implements Logger {

    static {
        // Static initializers run in textual order, so this runs before the fields below are
        // assigned, and anything it read from below would still hold its default value.
        enableLogging();
    }

    private static File logFile = null;

    /**
     * Grows by three entries per recorded call and has no size limit.
     */
    private static ArrayList<String> logHistory = new ArrayList<String>();

    private static String LastTag = null;
    private static String LastMessage = null;

    private static boolean loggingEnabled = true;

    private static boolean verboseEnabled = true;
    private static boolean traceEnabled = true;

    public static void enableLogging() {
        loggingEnabled = true;
    }

    public static void logVerbose(String tag, String message) {

    }


    public static void logVerboseWithError(String tag, String message, Throwable t) {

    }

    /**
     * Logcat output happens either way; loggingEnabled only decides whether the entry also goes
     * into history.
     */
    public static void logInfo(String tag, String message) {
        if (loggingEnabled) {
            Log.i(tag, message);

            // The time part uses dashes, so 14:05:09.042 is stored as '14-05-09-042'.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
            String formattedDate = sdf.format(new Date());
            logHistory.add(formattedDate);
            logHistory.add(tag);
            logHistory.add(message);
        } else {
            Log.i(tag, message);
        }
    }

    /**
     * Records history whatever loggingEnabled holds; the throwable goes only to logcat, not into
     * history.
     */
    public static void logInfoWithError(String tag, String message, Throwable t) {
        Log.i(tag, message, t);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
        String formattedDate = sdf.format(new Date());
        logHistory.add(formattedDate);
        logHistory.add(tag);
        logHistory.add(message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
        String formattedDate = sdf.format(new Date());
        logHistory.add(formattedDate);
        logHistory.add(tag);
        logHistory.add(message);
    }


    @Override
    public final void log(Logger.LogLevel level, String tag, String message) {
        // Only INFO, WARNING and ERROR produce output; any other level falls to default and is
        // dropped.
        switch (level) {
            case INFO:
                Log.i(tag, message);
                break;
            case WARNING:
                Log.w(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
                break;
            default:
                break;
        }
    }


    @Override
    public final void logWithError(Logger.LogLevel level, String tag, String message, Throwable t) {
        // Every call writes a debug entry first, so INFO, WARNING and ERROR calls each appear
        // twice in logcat.
        Log.d(tag, message, t);
        switch (level) {
            case INFO:
                Log.i(tag, message, t);
                break;
            case WARNING:
                Log.w(tag, message, t);
                break;
            case ERROR:
                Log.e(tag, message, t);
                break;
            default:
                break;
        }
    }
}
