package com.velnenor.libxtadditionals;

import android.util.Log;

/**
 * A logger wrapper that also make it possible to turn on and off logging for
 * a specific project.
 */
public class LibLog {

    /**
     * Constant used by all logs, tag can be used to separate logs from different components
     * within the same project.
     */
    private static final String LIB_LOG_TAG = "LibXTAdditionals";

    // Logging on/off.
    private static boolean sIsEnabled = false;

    /**
     * Optional sink that receives every message whether or not Logcat output is enabled. Null
     * means no listener.
     */
    private static LibLoggerListener sLibLoggerListener;

    /**
     * Set logging on/off.
     *
     * @param enable True enables logging, false disables logging.
     */
    public static void setLoggingEnabled(boolean enable) {
        sIsEnabled = enable;
    }

    /**
     * Replaces any earlier listener. Pass null to stop forwarding.
     */
    public static void setLibLoggerListener(LibLoggerListener libLoggerListener) {
        sLibLoggerListener = libLoggerListener;
    }

    /**
     * Send a DEBUG log message.
     *
     * @param msg The message you would like logged.
     */
    public static void d(String msg) {
        // The listener is told first and regardless of sIsEnabled, so it still gets messages while
        // Logcat output is off.
        if (sLibLoggerListener != null) {
            sLibLoggerListener.log(Log.DEBUG, LIB_LOG_TAG, msg);
        }

        if(sIsEnabled){
            Log.d(LIB_LOG_TAG, msg);
        }
    }

    /**
     * Send an ERROR log message.
     *
     * @param msg The message you would like logged.
     */
    public static void e(String msg) {
        if (sLibLoggerListener != null) {
            sLibLoggerListener.log(Log.ERROR, LIB_LOG_TAG, msg);
        }

        if(sIsEnabled){
            Log.e(LIB_LOG_TAG, msg);
        }
    }

    /**
     * Send an ERROR log message.
     *
     * @param msg The message you would like logged.
     */
    public static void e(String msg, Throwable throwable) {
        if (sLibLoggerListener != null) {
            sLibLoggerListener.log(Log.ERROR, LIB_LOG_TAG,msg, throwable);
        }

        if(sIsEnabled){
            Log.e(LIB_LOG_TAG, msg, throwable);
        }
    }

    /**
     * Send an INFO log message.
     *
     * @param msg The message you would like logged.
     */
    public static void i(String msg) {
        if (sLibLoggerListener != null) {
            sLibLoggerListener.log(Log.INFO, LIB_LOG_TAG, msg);
        }

        if(sIsEnabled){
            Log.i(LIB_LOG_TAG, msg);
        }
    }

    /**
     * Send a WARN log message.
     *
     * @param msg The message you would like logged.
     */
    public static void w(String msg) {
        if (sLibLoggerListener != null) {
            sLibLoggerListener.log(Log.WARN, LIB_LOG_TAG, msg);
        }

        if(sIsEnabled){
            Log.w(LIB_LOG_TAG, msg);
        }
    }

    /**
     * Send a VERBOSE log message.
     *
     * @param msg The message you would like logged.
     */
    public static void v(String msg) {
        if (sLibLoggerListener != null) {
            sLibLoggerListener.log(Log.VERBOSE, LIB_LOG_TAG, msg);
        }

        if(sIsEnabled){
            Log.v(LIB_LOG_TAG, msg);
        }
    }

    private static final int MAX_DEBUG_MESSAGE_LENGTH = 4000;

    /**
     * Log a debug message in chunks of at most 4000 characters.
     *
     * @param msg The message you would like logged.
     */
    public static void longDebug(String msg) {
        // Unlike the other methods, nothing reaches the listener while logging is disabled. A
        // 9000-character message goes out through d() as pieces of 4000, 4000 and 1000 characters,
        // and the listener gets each piece separately.
        if(sIsEnabled) {
            if(msg.length() > MAX_DEBUG_MESSAGE_LENGTH) {
                d(msg.substring(0, MAX_DEBUG_MESSAGE_LENGTH));
                longDebug(msg.substring(MAX_DEBUG_MESSAGE_LENGTH));
            } else {
                d(msg);
            }
        }
    }

    /**
     * Receives each message with its android.util.Log level constant and the library tag.
     */
    public interface LibLoggerListener {
        void log(int level, String tag, String msg);
        void log(int level, String tag, String msg, Throwable throwable);
    }
}
