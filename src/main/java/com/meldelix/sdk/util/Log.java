/*
 * Static logging facade that sends each message to the Android system log only while debug mode is
 * on, and always hands a line to the private Logging singleton for a file in the cache directory.
 * File lines are dropped until init supplies a context. Logging writes them in order on one
 * background thread it starts lazily, and rewrites the file once it is older than a day or larger
 * than MAX_LOG_SIZE.
 */
package com.meldelix.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {
    /**
     * Starts as true, so system logging happens even before init is called.
     */
    private static boolean sDebugMode = true;

    private static Context sContext;
    private static final String CONSOLE_FILE = "zlog.log";
    /**
     * Size limit in bytes (64 KiB), compared with File.length().
     */
    private static final long MAX_LOG_SIZE = 65536;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day, compared with the file's
     * last-modified time.
     */
    private static final long RECYCLE_INTERVAL = 1000 * 60 * 60 * 24;
    /**
     * Right-justifies the tag in a 50-character column by padding on the left. Longer tags are not
     * truncated.
     */
    private static final String FORMATTED_TAG = "%50s";

    /**
     * Initialize the logging framework.
     *
     * @param context   The context
     * @param debugMode Whether or not we're in debugging mode. if false, nothing is
     *                  written to the system log; the log file is still written.
     */
    public static void init(Context context, boolean debugMode) {
        sContext = context;
        sDebugMode = debugMode;
    }

    /**
     * Returns null before init. Otherwise it returns the cache directory plus "/zlog.log", the
     * same file that Logging writes.
     */
    public static String pathToFile() {
        String logPath =null;
        if (sContext != null) {
            File f = sContext.getCacheDir();
            logPath = f.getAbsolutePath() + "/" +  CONSOLE_FILE;
        }
        return logPath;
    }

    public static void i( String tag, String msg ) {
        if ( sDebugMode ) {
            android.util.Log.i( tag, msg );
        }
        // The file line is written whatever sDebugMode is set to.
        Logging.INSTANCE.log("i", tag, msg);
    }

    public static void i( String tag, String msg, Throwable tr ) {
        if ( sDebugMode ) {
            android.util.Log.i( tag, msg, tr );
        }
        // Only the Throwable's toString reaches the file, not its stack trace. For example, the
        // line ends in "msg, java.io.IOException: x". A null tr gives ", null".
        Logging.INSTANCE.log("i", tag, msg + ", " + tr);
    }

    public static void w( String tag, String msg ) {
        if ( sDebugMode ) {
            android.util.Log.w( tag, msg );
        }
        Logging.INSTANCE.log("w", tag, msg);
    }

    public static void w( String tag, Throwable tr ) {
        if ( sDebugMode ) {
            android.util.Log.w( tag, tr );
        }
        // tr must not be null here, because its toString() is called directly for the file line.
        Logging.INSTANCE.log("w", tag, tr.toString());
    }

    public static void w( String tag, String msg, Throwable tr ) {
        if ( sDebugMode ) {
            android.util.Log.w( tag, msg, tr );
        }
        Logging.INSTANCE.log("w", tag, msg + ", " + tr);
    }

    public static void d( String tag, String msg ) {
        if ( sDebugMode ) {
            android.util.Log.d( tag, msg );
        }
        Logging.INSTANCE.log("d", tag, msg);
    }

    public static void d( String tag, String msg, Throwable tr ) {
        if ( sDebugMode ) {
            android.util.Log.d( tag, msg, tr );
        }
        Logging.INSTANCE.log("d", tag, msg + ", " + tr);
    }

    public static void e( String tag, String msg ) {
        if ( sDebugMode ) {
            android.util.Log.e( tag, msg );
        }
        Logging.INSTANCE.log("e", tag, msg);
    }

    public static void e( String tag, String msg, Throwable tr ) {
        if ( sDebugMode ) {
            android.util.Log.e( tag, msg, tr );
        }
        Logging.INSTANCE.log("e", tag, msg + ", " + tr);
    }

    public static void v( String tag, String msg ) {
        if ( sDebugMode ) {
            android.util.Log.v( tag, msg );
        }
        Logging.INSTANCE.log("v", tag, msg);
    }

    public static void v( String tag, String msg, Throwable tr ) {
        if ( sDebugMode ) {
            android.util.Log.v( tag, msg, tr );
        }
        Logging.INSTANCE.log("v", tag, msg + ", " + tr);
    }

    public static void wtf( String tag, String msg, Throwable tr ) {
        if ( sDebugMode ) {
            android.util.Log.wtf( tag, msg, tr );
        }
        Logging.INSTANCE.log("wtf", tag, msg + ", " + tr);
    }

    public static void wtf( String tag, String msg ) {
        if ( sDebugMode ) {
            android.util.Log.wtf( tag, msg );
        }
        Logging.INSTANCE.log("wtf", tag, msg);
    }

    public static void wtf( String tag, Throwable tr ) {
        if ( sDebugMode ) {
            android.util.Log.wtf( tag, tr );
        }
        Logging.INSTANCE.log("wtf", tag, tr.toString());
    }

    /**
     * Enum singleton that owns the writer thread, its handler, the file handle and the date
     * formatter shared by every log call.
     */
    private enum Logging {
        INSTANCE;

        private static String LOG_TAG = "Logging";
        private static String LOG_THREAD_NAME = "ZLogHandler";

        private HandlerThread mBackgroundThread = null;
        private Handler mBackgroundHandler = null;
        private File mConsoleFile;

        private SimpleDateFormat mDateFormat;

        // If this is true, the log file is rewritten instead of appended to
        private synchronized boolean fileIsStale(Context context, String path) {
            // The File is built once, from the first context and path seen, and reused by every
            // later call.
            if (mConsoleFile == null) {
                mConsoleFile = new File(context.getCacheDir(), path);
            }

            // One day or MAX_LOG_SIZE of logging data ... whichever comes first
            return mConsoleFile.exists() &&
                    (
                            (System.currentTimeMillis() - mConsoleFile.lastModified() > RECYCLE_INTERVAL)
                                    || (mConsoleFile.length() > MAX_LOG_SIZE));
        }

        /**
         * Synchronized because a SimpleDateFormat instance is not safe to share across threads.
         * The output is month-day hour:minute:second.millis in the US locale.
         */
        private synchronized String formatDate(Date date) {
            if (mDateFormat == null) {
                mDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
            }

            return mDateFormat.format(date);
        }

        @SuppressWarnings("resource")
        public void log(final String level, final String tag, String item) {

            // Before init, nothing is queued and no thread is started.
            if (sContext == null) {
                return;
            }

            // Lazy start of a single writer thread so file writes happen in order and off the
            // caller's thread; synchronized so that concurrent first lines start only one.
            synchronized (this) {
                // If start() throws, mBackgroundThread is already set while the handler stays
                // null. So no later call retries, and every file line is skipped at the handler
                // check below.
                if (mBackgroundHandler == null && mBackgroundThread == null) {
                    try {
                        mBackgroundThread = new HandlerThread(LOG_THREAD_NAME);
                        mBackgroundThread.start();
                        // HandlerThread.getLooper() waits until the new thread's looper exists, so
                        // the handler is ready before the first post.
                        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
                    } catch (IllegalThreadStateException iltse) {
                        android.util.Log.e(LOG_TAG, iltse.getMessage());
                    }
                }
            }


            if (mBackgroundHandler != null) {
                String levelTemp = level;

                // Pad the level to 2 characters to hit column alignment
                if (level.length() == 1) {
                    // One-letter levels become three characters, for example "i" becomes "I  ".
                    // This matches "WTF", so the timestamp column lines up.
                    levelTemp += "  ";
                }

                // Uppercase the level
                final String levelTag = levelTemp.toUpperCase();

                // Runnables on a single looper run in posting order, so file lines keep the order
                // of the log calls.
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Protocol:  {Level} {Timestamp}    {Tag}    {Message}
                        StringBuilder b = new StringBuilder();
                        // A line from e("Net", "boom") reads "E   " + timestamp + tab + "Net"
                        // padded to 50 + tab + "boom" + newline.
                        b.append(levelTag).append(" ").append(formatDate(new Date())).append("\t").append(String.format(FORMATTED_TAG, tag)).append("\t").append(item).append("\n");

                        // The append flag is the negation of staleness, checked on the writer
                        // thread before each write. A fresh file is appended to, while a file over
                        // 65,536 bytes or older than a day is overwritten with this line.
                        FileUtils.saveTextFile(sContext.getCacheDir(), CONSOLE_FILE, b.toString(), !fileIsStale(sContext, CONSOLE_FILE));

                    }
                });
            }
        }
    }

}
