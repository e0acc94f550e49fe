/*
 * Routes log messages to several sinks. Every level overload, including the Throwable variants
 * through appendStackTrace, ends in dispatch. dispatch hands the text to the TransferAnalytics
 * crash log and then, unless the tag is TMP_TAG, to printLog. printLog filters by the shared
 * static logLevel, may prefix the caller's location, splits long text for Logcat, and can mirror
 * the line to a file on external storage. dumpBytes turns byte ranges into hex-dump text in blocks
 * of 256 bytes through debug. logLocally skips dispatch and calls printLog directly.
 */
package com.velnenor.xperiatransfermobile.util;

import android.os.Environment;
import android.util.Log;

import com.velnenor.xperiatransfermobile.TransferApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TransferLogger {
    private static final String TAG = "XTMTransfer";
    private static final String TMP_TAG = "LibXTAdditionals";
    /**
     * Threshold used by printLog. At the default WARN, verbose, debug and info output never
     * reaches Logcat or the file, but dispatch has already sent it to analytics.
     */
    private static int logLevel = Log.WARN;
    /**
     * Lets printLog skip this class's own stack frames when it looks for the caller.
     */
    private static String selfClassName = TransferLogger.class.getSimpleName();
    /**
     * Resolved once, at class load, in the root of external storage.
     */
    private static final File logFile = new File(Environment.getExternalStorageDirectory(), "xperia-transfer.log");

    /**
     * Only Log.VERBOSE through Log.ERROR are accepted. Log.ASSERT and any other value throw before
     * logLevel changes.
     */
    public static void setLogLevel(final int requestedLogLevel) {
        if ((requestedLogLevel < Log.VERBOSE) || (requestedLogLevel > Log.ERROR)) {
            throw new IllegalArgumentException("Not a valid log level");
        }
        logLevel = requestedLogLevel;
    }

    public static void verbose() {
        verbose("");
    }

    public static void verbose(final String aMessage) {
        verbose(TAG, aMessage);
    }

    public static void verbose(final String aTag, final String aMessage) {
        dispatch(Log.VERBOSE, aTag, aMessage);
    }

    public static void debug() {
        debug("");
    }

    public static void debug(final String aMessage) {
        debug(TAG, aMessage);
    }

    public static void debug(final String aTag, final String aMessage) {
        dispatch(Log.DEBUG, aTag, aMessage);
    }

    /**
     * Analytics gets every message, whatever its level, before any filtering. A null message
     * reaches it as the text "null". Messages tagged TMP_TAG stop after analytics.
     */
    public static void dispatch(final int level, final String aTag, final String aMessage) {
        TransferAnalytics.getInstance().logCrashlyticsMessage("TAG=" + aTag + " MESSAGE=" + aMessage);
        if (TMP_TAG.equals(aTag)) {
            return;
        }
        printLog(level, aTag, aMessage);
    }

    public static void info() {
        info("");
    }

    public static void info(final String aMessage) {
        info(TAG, aMessage);
    }

    public static void info(final String aTag, final String aMessage) {
        dispatch(Log.INFO, aTag, aMessage);
    }

    public static void warn(final String aMessage) {
        warn(TAG, aMessage);
    }

    public static void warn(final String aTag, final String aMessage) {
        dispatch(Log.WARN, aTag, aMessage);
    }

    public static void error(final String aMessage) {
        error(TAG, aMessage);
    }

    public static void error(final String aTag, final String aMessage) {
        dispatch(Log.ERROR, aTag, aMessage);
    }

    public static void error(final String aMessage, final Throwable aThrowable) {
        appendStackTrace(Log.ERROR, TAG, aMessage, aThrowable);
    }

    public static void error(final String aTag, final String aMessage, final Throwable aThrowable) {
        appendStackTrace(Log.ERROR, aTag, aMessage, aThrowable);
    }

    public static void dumpBytes(final byte[] aBytes, final int aByteCount) {
        dumpBytes(aBytes, aByteCount, 0);
    }

    public static void dumpBytes(final byte[] aBytes, final int aByteCount, final int aOffset) {
        dumpBytes(TAG, aBytes, aOffset, aByteCount, 16);
    }

    /**
     * The loop runs while offset is below aByteCount, so aByteCount acts as an end position. With
     * offset 0 and count 600, the blocks are 0–255, 256–511 and 512–599. With offset 16 and count
     * 100, one block of 84 bytes starting at 16 is dumped.
     */
    public static void dumpBytes(final String aTag, final byte[] aBytes, final int aOffset, final int aByteCount, final int aBytesPerLine) {
        int offset = aOffset;
        debug(aTag, "----------------------- pre-start -----------------------");
        debug(aTag, "length=" + aByteCount);
        debug(aTag, "offset=" + offset);
        debug(aTag, "bytesPerLine=" + aBytesPerLine);
        debug(aTag, "------------------------- start -------------------------");

        while (offset < aByteCount) {
            debug(aTag, hexDump(aBytes, offset, Math.min(256, aByteCount - offset), aBytesPerLine));
            offset += 256;
        }
        debug(aTag, "-------------------------- end --------------------------");
    }

    /**
     * Level is checked against the same range as setLogLevel. If createNewFile returns false,
     * nothing is written. If it throws, the write is still attempted, and a failure there is
     * caught below.
     */
    public static void writeToFile(String tag, String line, int level) {
        if ((level < Log.VERBOSE) || (level > Log.ERROR)) {
            throw new IllegalArgumentException("Not a valid log level");
        }

        if (!logFile.exists()) {
            try {
                if (!logFile.createNewFile()) {
                    debug("Log file not created, returning.");
                    return; // if it's still not created, return.
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to create log file.", e);
            }
        }

        OutputStream os = null;
        PrintStream ps = null;
        try {
            // Opened in append mode, so each call adds one line to the existing file.
            os = new FileOutputStream(logFile, true);
            ps = new PrintStream(os);
            // PrintStream does not throw on write errors, so the catch only sees failures from
            // opening the file.
            ps.println(formatLine(level, tag, line));
        } catch (IOException e) {
            Log.e(TAG, "Unable to write to log file.", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "Unable to close output stream", e);
                }
            }
            if (ps != null) {
                ps.close();
            }
        }
    }

    private static void appendStackTrace(final int level, final String tag, final String aMessage, final Throwable aThrowable) {
        dispatch(level, tag, aMessage + "\n" + Log.getStackTraceString(aThrowable));
    }

    /**
     * Messages below logLevel are dropped. A null message logs a fixed notice and returns, so it
     * is never written to the file.
     */
    private static void printLog(final int level, final String tag, final String aMessage) {
        if (level >= logLevel) {
            String message = aMessage;
            if (message == null) {
                Log.println(level, tag, "Message parameter is null.");
                return;
            }
            // This depends on the configured threshold, not on the message's level. A caller
            // prefix is added only when logLevel has been lowered below WARN.
            if (logLevel < Log.WARN) {
                final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                final StringBuilder stringBuilder = new StringBuilder();
                // The first four frames are skipped unconditionally. Then frames whose simple
                // class name equals this class are skipped. The first other frame produces a
                // prefix such as "Foo::bar(42): ".
                for (int i = 4; i < elements.length; i++) {
                    final StackTraceElement ste = elements[i];
                    // Keeps the text after the last dot. A class with no package gives -1 from
                    // lastIndexOf and keeps its whole name.
                    final String className = ste.getClassName().substring(ste.getClassName().lastIndexOf('.') + 1);
                    if (!className.equals(selfClassName)) {
                        final String methodName = ste.getMethodName();
                        final int lineNum = ste.getLineNumber();
                        stringBuilder.append(className).append("::").append(methodName).append("(").append(lineNum)
                                .append("): ").append(message);
                        message = stringBuilder.toString();
                        break;
                    }
                }
            }

            // Logcat messages are limited to about 4 KB, so longer text goes out as several
            // entries. The file still gets the message as one line.
            if (message.length() > 4096) {
                //This is done to get over 4kb limit for message.
                for (final String messagePart : splitMessage(message)) {
                    Log.println(level, tag, messagePart);
                }
            } else {
                Log.println(level, tag, message);
            }
            // Mirroring to the file happens only when TransferApplication.isSmsRoleAvailable is
            // set.
            if (TransferApplication.isSmsRoleAvailable) {
                writeToFile(tag, message, level);
            }
        }
    }

    /**
     * Splits on LF or CRLF first, then cuts each line into chunks of 4096 characters. A
     * 9000-character line gives chunks 0–4096, 4096–8192 and 8192–9000. A line of exactly 4096
     * characters also yields a trailing empty chunk, and an empty line yields one empty entry.
     */
    private static ArrayList<String> splitMessage(String aMessage) {
        final String reg = "\\r?\\n";
        final String[] lines = aMessage.split(reg);
        final int maxChar = 4096;
        final ArrayList<String> messages = new ArrayList<String>();
        for (String line : lines) {
            for (int j = 0; j <= line.length() / maxChar; j++) {
                final int start = j * maxChar;
                int end = (j + 1) * maxChar;
                if (end > line.length()) {
                    end = line.length();
                }
                messages.add(line.substring(start, end));
            }
        }
        return messages;
    }

    /**
     * An unknown level throws. Output looks like "MM-dd HH:mm:ss.SSS  0  0 D tag: text". A new
     * SimpleDateFormat is built on each call, so no formatter instance is shared between threads.
     */
    private static String formatLine(int level, String tag, String line) {
        String levelString;
        switch (level) {
            case Log.VERBOSE:
                levelString = "V";
                break;
            case Log.DEBUG:
                levelString = "D";
                break;
            case Log.INFO:
                levelString = "I";
                break;
            case Log.WARN:
                levelString = "W";
                break;
            case Log.ERROR:
                levelString = "E";
                break;
            default:
                throw new IllegalArgumentException("Not a valid log level");
        }
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
        //hardcoded pid and tid
        return dateTimeFormat.format(new Date()) + "  0  0 " + levelString + " " + tag + ": " + line;
    }

    private static String hexDump(byte[] aBytes, int aOffset, int aByteCount, int aBytesPerLine) {
        if (aBytes == null) {
            return "<null>";
        }

        // Make a copy of the given bytes in case the collection changes while
        // we're processing it.
        byte[] bytes = new byte[aByteCount];
        // Copies aByteCount bytes starting at aOffset. The range must lie inside aBytes, or
        // arraycopy throws. Later indexes are relative to the copy, while printed addresses add
        // aOffset back.
        System.arraycopy(aBytes, aOffset, bytes, 0, aByteCount);

        final char[] HEXDIGITS_ = "0123456789ABCDEF".toCharArray();

        // Column where the printable characters start
        final int CHAROFFSET_ = aBytesPerLine * 3 + 11
                + ((aBytesPerLine - 1) / 8) + 2;
        int lineWidth = CHAROFFSET_ + aBytesPerLine + 1;

        // One buffer is reused for every line. Positions past the data on the last line are
        // blanked explicitly in the loop below.
        char[] oneLineOutput = new char[lineWidth - 1];
        for (int i = 0; i < oneLineOutput.length; i++) {
            oneLineOutput[i] = ' ';
        }

        // Ceiling division, used only to size the builder. For example, 20 bytes at 16 per line
        // gives 2 lines.
        int lines = (aByteCount + aBytesPerLine - 1) / aBytesPerLine;

        // Pre-allocate the buffer that we'll return to hold the hex dump.
        StringBuilder result = new StringBuilder(lines * (lineWidth + 2) + 2);

        result.append("\n");

        for (int lineOffset = 0; lineOffset < aByteCount; lineOffset += aBytesPerLine) {
            final int lineStart = lineOffset + aOffset;

            // Eight hex digits of the absolute start position. Columns 8 to 10 stay blank before
            // the first byte at column 11.
            oneLineOutput[0] = HEXDIGITS_[(lineStart >> 28) & 0xF];
            oneLineOutput[1] = HEXDIGITS_[(lineStart >> 24) & 0xF];
            oneLineOutput[2] = HEXDIGITS_[(lineStart >> 20) & 0xF];
            oneLineOutput[3] = HEXDIGITS_[(lineStart >> 16) & 0xF];
            oneLineOutput[4] = HEXDIGITS_[(lineStart >> 12) & 0xF];
            oneLineOutput[5] = HEXDIGITS_[(lineStart >> 8) & 0xF];
            oneLineOutput[6] = HEXDIGITS_[(lineStart >> 4) & 0xF];
            oneLineOutput[7] = HEXDIGITS_[(lineStart >> 0) & 0xF];

            int offset = 11;
            int offsetChar = CHAROFFSET_;

            for (int i = 0; i < aBytesPerLine; i++) {
                // One extra blank column after every 8 bytes. With 16 per line, byte 8 starts at
                // column 36 instead of 35.
                if (i > 0 && (i & 7) == 0) {
                    // addSeparatorForEveryEightBytes
                    offset++;
                }

                final int index = lineOffset + i;
                if (index >= aByteCount) {
                    // endOfLine
                    oneLineOutput[offset] = ' ';
                    oneLineOutput[offset + 1] = ' ';
                    oneLineOutput[offsetChar] = ' ';
                } else {
                    byte b = bytes[index];

                    // The mask removes the sign extension from the shift, so byte -1 prints as
                    // "FF".
                    oneLineOutput[offset] = HEXDIGITS_[(b >> 4) & 0xF];
                    oneLineOutput[offset + 1] = HEXDIGITS_[b & 0xF];

                    // Signed bytes below 32 show as a middle dot. That includes every byte from
                    // 0x80 to 0xFF, since those are negative in Java.
                    oneLineOutput[offsetChar] = (b < 32 ? '·' : (char) b);
                }

                offset += 3;
                offsetChar++;
            }

            result.append(oneLineOutput);
            result.append("\n");
        }
        return result.toString();
    }

    public static void debugLocally(String aMessage) {
        logLocally(Log.DEBUG, aMessage);
    }

    public static void logLocally(final int LOG_LEVEL, String aMessage) {
        logLocally(LOG_LEVEL, TAG, aMessage);
    }

    /**
     * Goes straight to printLog, so the message is not sent to analytics and is not filtered by
     * TMP_TAG.
     */
    public static void logLocally(final int LOG_LEVEL, final String LOG_TAG, final String aMessage) {
        printLog(LOG_LEVEL, LOG_TAG, aMessage);
    }
}
