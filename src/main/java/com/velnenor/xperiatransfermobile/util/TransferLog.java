package com.velnenor.xperiatransfermobile.util;

import android.os.Environment;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

/**
 * A simple logging utility class. Basic hex dump is available for
 * debugging purposes.
 */
public class TransferLog
{
    /** The default value for cases when we do not want values to be shifted */
    public static final int ZERO_OFFSET = 0;

    /** Default number of bytes in one line in the hex dump */
    public static final int BYTES_PER_LINE = 16;
    private static final int HEX_DUMP_BUFFER_SIZE = 256;

    // Longest message written to logcat as a single entry; longer ones are split.
    private static final int MAX_LOG_ENTRY_BYTES = 4096;
    private static final File LOG_FILE = new File(Environment.getExternalStorageDirectory(), "xperia-transfer.log");
    private static int sLogLevel = android.util.Log.WARN;
    private static String TRANSFER_LOG_CLASS_NAME = "TransferLog";

    /**
     * Set the log level.
     * 
     * @param level the log level, must be one of the following constants from the {@link Log} class:
     *            <ul>
     *            <li>{@link Log#VERBOSE}</li>
     *            <li>{@link Log#DEBUG}</li>
     *            <li>{@link Log#INFO}</li>
     *            <li>{@link Log#WARN}</li>
     *            <li>{@link Log#ERROR}</li>
     *            </ul>
     * @throws IllegalArgumentException if the log level is not one of the ones listed above.
     */
    public static void setLogLevel(@IntRange(from = Log.VERBOSE, to = Log.ERROR) int level)
    {
        if (level < Log.VERBOSE || level > Log.ERROR)
        {
            throw new IllegalArgumentException("Not a valid log level");
        }
        sLogLevel = level;
    }

    /**
     * Write a verbose message to the log with the default tag and an empty message.
     */
    public static void v()
    {
        v("");
    }

    /**
     * Write a verbose message to the log with the default tag.
     *
     * @param message The verbose message to be logged.
     */
    public static void v(@NonNull String message)
    {
        v("XTMTransfer", message);
    }

    /**
     * Write a verbose message to the log.
     *
     * @param tag The tag of the log entry.
     * @param message The verbose message to be logged.
     */
    public static void v(@NonNull String tag, @NonNull String message)
    {
        sendLog(Log.VERBOSE, tag, message);
    }

    /**
     * Write a debug message to the log with the default tag and an empty message.
     */
    public static void d()
    {
        d("");
    }

    /**
     * Write a debug message to the log with the default tag.
     *
     * @param message The debug message to be logged.
     */
    public static void d(@NonNull String message)
    {
        d("XTMTransfer", message);
    }

    /**
     * Write a debug message to the log.
     *
     * @param tag The tag of the log entry.
     * @param message The debug message to be logged.
     */
    public static void d(@NonNull String tag, @NonNull String message)
    {
        sendLog(Log.DEBUG, tag, message);
    }

    /**
     * Write a log message to analytics and possibly to the log file.
     *
     * @param logLevel The log level of the log entry.
     * @param tag The log tag.
     * @param message The log message.
     */
    public static void sendLog(@IntRange(from = Log.VERBOSE, to = Log.ERROR) int logLevel, @NonNull String tag, @NonNull String message)
    {
        Analytics.getInstance().sendCustomLog("TAG=" + tag + " MESSAGE=" + message);

        if ("LibXTAdditionals".equals(tag))
        {
            return;
        }

        log(logLevel, tag, message);
    }

    /**
     * Write an info message to the log with the default tag and an empty message.
     */
    public static void i()
    {
        i("");
    }

    /**
     * Write an info message to the log with the default tag.
     *
     * @param message The info message to be logged.
     */
    public static void i(@NonNull String message)
    {
        i("XTMTransfer", message);
    }

    /**
     * Write an info message to the log.
     *
     * @param tag The tag of the log entry.
     * @param message The info message to be logged.
     */
    public static void i(@NonNull String tag, @NonNull String message)
    {
        sendLog(Log.INFO, tag, message);
    }

    /**
     * Write a warning message to the log with the default tag and an empty message.
     */
    public static void w()
    {
        w("");
    }

    /**
     * Write a warning message to the log with the default tag.
     *
     * @param message The warning message to be logged.
     */
    public static void w(@NonNull String message)
    {
        w("XTMTransfer", message);
    }


    /**
     * Write a warning message to the log.
     *
     * @param tag The tag of the log entry.
     * @param message The warning message to be logged.
     */
    public static void w(@NonNull String tag, @NonNull String message)
    {
        sendLog(Log.WARN, tag, message);
    }

    /**
     * Write an error message to the log with the default tag and an empty message.
     */
    public static void e()
    {
        e("");
    }

    /**
     * Write an error message to the log with the default tag.
     *
     * @param message The error message to be logged.
     */
    public static void e(@NonNull String message)
    {
        e("XTMTransfer", message);
    }

    /**
     * Write an error message to the log.
     *
     * @param tag The tag of the log entry.
     * @param message The error message to be logged.
     */
    public static void e(@NonNull String tag, @NonNull String message)
    {
        sendLog(Log.ERROR, tag, message);
    }

    /**
     * Write an error message to the log with a throwable.
     *
     * @param message The error message to be logged.
     * @param throwable The throwable to log.
     */
    public static void e(@NonNull String message, @NonNull Throwable throwable)
    {
        log(Log.ERROR, "XTMTransfer", message, throwable);
    }

    /**
     * Write an error message to the log with a throwable.
     *
     * @param tag The tag of the log entry.
     * @param message The error message to be logged.
     * @param throwable The throwable to log.
     */
    public static void e(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable)
    {
        log(Log.ERROR, tag, message, throwable);
    }

    /**
     * Log the call stack. Note this uses Log level DEBUG.
     *
     * No need to add debug info, e.g. line numbers, to stack trace.
     * It is already included in stack trace.
     */
    public static void stack()
    {
        stack("");
    }

    /**
     * Log the call stack. Note this uses Log level DEBUG.
     *
     * No need to add debug info, e.g. line numbers, to stack trace.
     * It is already included in stack trace.
     *
     * @param message The message logged before the call stack.
     */
    public static void stack(@NonNull String message)
    {
        stack("XTMTransfer", message);
    }

    /**
     * Log the call stack. Note this uses Log level DEBUG.
     *
     * No need to add debug info, e.g. line numbers, to stack trace.
     * It is already included in stack trace.
     *
     * @param tag The tag of the log entries.
     * @param message The message logged before the call stack.
     */
    public static void stack(@NonNull String tag, @NonNull String message)
    {
        d(tag, message);
        StackTraceElement[] elements = new Throwable().getStackTrace();

        boolean inside = true;
        // only Sony related entries are printed
        for (StackTraceElement element : elements)
        {
            String name = element.getClassName();

            if (name.startsWith("com.sony") && !name.endsWith(TRANSFER_LOG_CLASS_NAME))
            {
                // printed for every Sony related entry
                inside = false;
                d(tag, name + '.' + element.getMethodName() + "() : " + element.getLineNumber());
            }
            else
            {
                if (!inside)
                {
                    // printed only for the first outer entry after Sony related ones
                    d(tag, "...");
                    inside = true;
                }
            }
        }
    }

    /**
     * @param input The input array of bytes of which to dump.
     * @param lengthToPrint The length of the array that should be printed. (from start)
     */
    public static void hex(byte[] input, int lengthToPrint)
    {
        hex(input, lengthToPrint, ZERO_OFFSET);
    }

    /**
     * @param input The input array of bytes of which to dump.
     * @param lengthToPrint The length of the array that should be printed. (from start)
     * @param offset The offset to start from.
     */
    public static void hex(byte[] input, int lengthToPrint, int offset)
    {
        hex("XTMTransfer", input, offset, lengthToPrint, BYTES_PER_LINE);
    }

    /**
     * Print a hex dump of an array of bytes. Output format:
     * 
     * <pre>
     * 00001520   06 05 08 07 0A 09 07 06  08 07 06 05 01 02 01 00    ················
     * 00001530   06 05 08 07 0A 09 07 06  05 04 03 02 01 02 03 04    ················
     * </pre>
     *
     * @param tag The tag to be used to label the output.
     * @param input The input array of bytes of which to dump.
     * @param startIndex The offset to start from.
     * @param endIndex The index to end.
     * @param bytesPerLine Number of bytes per line of output.
     */
    public static void hex(@NonNull String tag, byte[] input, int startIndex, int endIndex,
            int bytesPerLine)
    {
        d(tag, "----------------------- pre-start -----------------------");
        d(tag, "length=" + endIndex);
        d(tag, "offset=" + startIndex);
        d(tag, "bytesPerLine=" + bytesPerLine);
        d(tag, "------------------------- start -------------------------");

        for (int x = startIndex; x < endIndex; x += HEX_DUMP_BUFFER_SIZE)
        {
            d(tag, formatHexByteArrayToString(input, x,
                    Math.min(HEX_DUMP_BUFFER_SIZE, endIndex - x), bytesPerLine));
        }

        d(tag, "-------------------------- end --------------------------");
    }

    /**
     * Log to a file. The log file is xperia-transfer.log in the external storage directory.
     *
     * @param message The message to log.
     */
    public static void logToFile(@NonNull String message)
    {
        logToFile("XTMTransfer", message);
    }

    /**
     * Log to a file. The log file is xperia-transfer.log in the external storage directory.
     *
     * @param tag The tag of the log message.
     * @param message The message to log.
     */
    public static void logToFile(@NonNull String tag, @NonNull String message)
    {
        logToFile(tag, message, Log.DEBUG);
    }

    /**
     * Log to a file. The log file is xperia-transfer.log in the external storage directory.
     *
     * @param tag The tag of the log message.
     * @param message The message to log.
     * @param logLevel The log level, one of the following:
     *      {@link Log#VERBOSE},
     *      {@link Log#DEBUG},
     *      {@link Log#INFO},
     *      {@link Log#WARN},
     *      {@link Log#ERROR}
     */
    public static void logToFile(@NonNull String tag, @NonNull String message,
            @IntRange(from = Log.VERBOSE, to = Log.ERROR) int logLevel)
    {
        if (logLevel < Log.VERBOSE || logLevel > Log.ERROR)
        {
            throw new IllegalArgumentException("Not a valid log level");
        }

        if (!LOG_FILE.exists())
        {
            try
            {
                if (!LOG_FILE.createNewFile())
                {
                    d("Log file not created, returning.");
                    return;
                }
            }
            catch (IOException e)
            {
                Log.e("XTMTransfer", "Unable to create log file.", e);
            }
        }

        OutputStream outputStream = null;
        PrintStream printStream = null;

        try
        {
            outputStream = new FileOutputStream(LOG_FILE, true);
            printStream = new PrintStream(outputStream);

            String fullMessage = getFormattedMessage(logLevel, tag, message);
            printStream.println(fullMessage);
        }
        catch (IOException exception)
        {
            Log.e("XTMTransfer", "Unable to write to log file.", exception);
        }
        finally
        {
            if (null != outputStream)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException exception)
                {
                    Log.e("XTMTransfer", "Unable to close output stream", exception);
                }
            }

            if (null != printStream)
            {
                printStream.close();
            }
        }
    }

    /**
     * Get the path to the transfer log file.
     *
     * @return The absolute path to the transfer log file.
     */
    @NonNull
    public static String getLogFilePath()
    {
        return LOG_FILE.getAbsolutePath();
    }

    /**
     * Write a log message to the log.
     *
     * @param logLevel The log level of the log entry.
     * @param tag The log tag.
     * @param message The log message.
     * @param throwable The exception to get the stack trace from.
     */
    private static void log(@IntRange(from = Log.VERBOSE, to = Log.ERROR) int logLevel, @NonNull String tag, @NonNull String message, @NonNull Throwable throwable)
    {
        sendLog(logLevel, tag, message + "\n" + Log.getStackTraceString(throwable));
    }

    /**
     * Write a log message to the log.
     *
     * @param logLevel The log level of the log entry.
     * @param tag The log tag.
     * @param message The log message.
     */
    private static void log(@IntRange(from = Log.VERBOSE, to = Log.ERROR) int logLevel, @NonNull String tag, @Nullable String message)
    {
        if (logLevel < sLogLevel)
        {
            return;
        }

        if (message == null)
        {
            android.util.Log.println(logLevel, tag, "Message parameter is null.");
            return;
        }

        final int thresholdWarning = android.util.Log.WARN;
        if (sLogLevel < thresholdWarning)
        {
            // below the warning level the location of the log call is added to the message

            // skip the first stack trace elements, which belong to the VM and the logging calls
            final int skipStackTraceElements = 4;
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            StringBuilder builder = new StringBuilder();
            for (int i = skipStackTraceElements; i < stackTraceElements.length; i++)
            {
                StackTraceElement element = stackTraceElements[i];
                String clazz = element.getClassName().substring(element.getClassName().lastIndexOf('.') + 1);

                // TransferLog is the lower limit
                if (!clazz.equals(TRANSFER_LOG_CLASS_NAME))
                {
                    String method = element.getMethodName();
                    int line = element.getLineNumber();

                    builder.append(clazz).append("::").append(method)
                            .append("(").append(line).append("): ")
                            .append(message);
                    message = builder.toString();
                    break;
                }
            }
        }

        if (message.length() > MAX_LOG_ENTRY_BYTES)
        {
            ArrayList<String> messageList = splitLog(message);
            for (String part : messageList)
            {
                android.util.Log.println(logLevel, tag, part);
            }
        }
        else
        {
            android.util.Log.println(logLevel, tag, message);
        }

        if (TransferApplication.isSmsRoleAvailable)
        {
            logToFile(tag, message, logLevel);
        }
    }

    /**
     * Split a log message into several lines to ensure the log message can be
     * written to the logcat.
     *
     * @param message The log message to split into several log messages.
     */
    @NonNull
    private static ArrayList<String> splitLog(@NonNull String message)
    {
        String messages[] = message.split("\\r?\\n");
        ArrayList<String> messageList = new ArrayList<>();

        for (String string : messages)
        {
            long x = 0;
            do
            {
                messageList.add(string.substring((int)x * MAX_LOG_ENTRY_BYTES,
                        ((int)x + 1) * MAX_LOG_ENTRY_BYTES >= string.length() ?
                                string.length() :
                                ((int)x + 1) * MAX_LOG_ENTRY_BYTES));
                x++;
            } while (x <= string.length() / MAX_LOG_ENTRY_BYTES);
        }
        return messageList;
    }

    /**
     * Get the correctly formatted log message. Modeled after the Android standard format:
     *
     * rows format:
     *
     *      01-01 00:00:00.000  0  0 W tag: message...
     *
     * @param logLevel Android log level, one of:
     *      {@link Log#VERBOSE},
     *      {@link Log#DEBUG},
     *      {@link Log#INFO},
     *      {@link Log#WARN},
     *      {@link Log#ERROR}
     * @param tag The log tag.
     * @param message The log message.
     * @return the formatted log message
     */
    @NonNull
    private static String getFormattedMessage(@IntRange(from = Log.VERBOSE, to = Log.ERROR) int logLevel, @NonNull String tag, @NonNull String message)
    {
        String logLevelString;
        switch (logLevel)
        {
            case Log.VERBOSE:
                logLevelString = "V";
                break;

            case Log.DEBUG:
                logLevelString = "D";
                break;

            case Log.INFO:
                logLevelString = "I";
                break;

            case Log.WARN:
                logLevelString = "W";
                break;

            case Log.ERROR:
                logLevelString = "E";
                break;

            default:
                throw new IllegalArgumentException("Not a valid log level");
        }

        int pid = 0;
        int tid = 0;
        Date currentDate = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
        String date = sdf.format(currentDate);

        return date + "  " + pid + "  " + tid + " " + logLevelString + " " + tag + ": " + message;
    }

    /**
     * Format a byte array for printing.
     *
     * @param byteArray The input array of bytes to format.
     * @param startOffset Offset into array that formatting will start at.
     * @param length Number of bytes to format.
     * @param bytesPerLine Limit of bytes per line.
     * @return Formatted string version of byte array bounded by parameters.
     */
    @NonNull
    private static String formatHexByteArrayToString(byte[] byteArray, int startOffset, int length,
            int bytesPerLine)
    {
        if (byteArray == null)
        {
            return "<null>";
        }

        final int lineOffset = 1;

        byte[] in = new byte[length];
        System.arraycopy(byteArray, startOffset, in, 0, length);

        // 2 hex digits plus one space
        int hexStringLength = bytesPerLine * 3;

        // 1 ascii character per byte
        int asciiStringLength = bytesPerLine;

        final int extendedDisplayInterval = 8;
        // an extra separating space after every 8 bytes for better readability
        int extendedDisplaySpaces = (bytesPerLine - lineOffset) / extendedDisplayInterval;

        // 8 offset digits and the separating spaces around the hex values
        final int offsetAndSpacesLength = 14;
        int lineStringLength = (offsetAndSpacesLength + hexStringLength) + extendedDisplaySpaces +
                asciiStringLength;

        int resultBufferLength = lineStringLength;
        // get number of lines we will need
        int numLines = ((length + bytesPerLine) - lineOffset) / bytesPerLine;

        // now calculate the length of the entire hex dump
        int totalResultLength = numLines * (resultBufferLength + 2);
        // room for the leading new line
        totalResultLength += 2;

        StringBuilder builder = new StringBuilder(totalResultLength);
        char resultBuffer[] = new char[resultBufferLength - lineOffset];

        String hex = "0123456789ABCDEF";
        char hexNibbles[] = hex.toCharArray();

        // Hexadecimal digits require four bits. This means 2 hexadecimal digits can be encoded in 8
        // bits, which is the size of a byte. Therefore a byte can be encoded with two hexadecimal
        // digits. Newline marks it will start with a new line.

        builder.append('\n');

        int ptrASCIIStart = (lineStringLength - bytesPerLine) - lineOffset;

        // Init with ' ' space
        for (int x = 0; x < resultBuffer.length; x++)
        {
            resultBuffer[x] = ' ';
        }

        for (int offset = 0; offset < length; offset += bytesPerLine)
        {
            int bytesRemaining = 11; // hex values start after the 8 offset digits and 3 spaces

            // our increment for hex is 3 since there is a space after it
            int hexIncrement = 3;

            int ptrAsciiLower = ptrASCIIStart;

            // need to break this into pairs of ascii and numbers for each byte (8 bits) and put it in the buffer
            for (int i = 0; i < bytesPerLine; ++i)
            {
                if (i > 0 && (i & 7) == 0)
                {
                    // We get here on the eigth byte. Extra space after
                    ++bytesRemaining;
                }

                int index = offset + i;

                // Print spaces instead of prettifying the rest of the data visually
                if (index >= length)
                {
                    resultBuffer[bytesRemaining] = ' ';
                    resultBuffer[bytesRemaining + lineOffset] = ' ';
                    resultBuffer[ptrAsciiLower] = ' ';
                }
                else
                {
                    byte byteChar = in[index];
                    resultBuffer[bytesRemaining] = hexNibbles[(byteChar >> 4) & 0x0F];
                    resultBuffer[bytesRemaining + lineOffset] = hexNibbles[byteChar & 0x0F];
                    resultBuffer[ptrAsciiLower] = (byteChar < 0x20) ? '\u00b7' : (char)byteChar;
                }

                bytesRemaining += hexIncrement;
                ++ptrAsciiLower;
            }

            // the offset of the line as 8 hex digits
            int lineNumber = startOffset + offset;
            resultBuffer[0] = hexNibbles[(lineNumber >> 28) & 0x0F];
            resultBuffer[1] = hexNibbles[(lineNumber >> 24) & 0x0F];
            resultBuffer[2] = hexNibbles[(lineNumber >> 20) & 0x0F];
            resultBuffer[3] = hexNibbles[(lineNumber >> 16) & 0x0F];
            resultBuffer[4] = hexNibbles[(lineNumber >> 12) & 0x0F];
            resultBuffer[5] = hexNibbles[(lineNumber >> 8) & 0x0F];
            resultBuffer[6] = hexNibbles[(lineNumber >> 4) & 0x0F];
            resultBuffer[7] = hexNibbles[(lineNumber >> 0) & 0x0F];

            builder.append(resultBuffer);
            // add a new line to the end of the current hex string
            builder.append('\n');
        }

        return builder.toString();
    }

    /**
     * Write a secure log message to the log.
     *
     * @param message The secure log message to display.
     */
    public static void secureLog(@NonNull String message)
    {
        secureLog(Log.DEBUG, message);
    }

    /**
     * Write a secure log message to the log.
     *
     * @param tag The log tag.
     * @param message The secure log message to display.
     */
    public static void secureLog(@NonNull String tag, @NonNull String message)
    {
        secureLog(Log.DEBUG, tag, message);
    }

    /**
     * Write a secure log message to the log.
     *
     * @param logLevel The log level of the log entry.
     * @param message The secure log message to display.
     */
    public static void secureLog(@IntRange(from = Log.VERBOSE, to = Log.ERROR) int logLevel, @NonNull String message)
    {
        secureLog(logLevel, "XTMTransfer", message);
    }

    /**
     * Write a secure log message to the log.
     *
     * @param logLevel The log level of the log entry.
     * @param tag The log tag.
     * @param message The secure log message to display.
     */
    public static void secureLog(@IntRange(from = Log.VERBOSE, to = Log.ERROR) int logLevel, @NonNull String tag, @NonNull String message)
    {
        log(logLevel, tag, message);
    }
}
