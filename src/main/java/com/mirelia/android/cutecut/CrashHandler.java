/*
 * Builds a text report for each uncaught exception and writes it to its own file under the app's
 * private files folder. The report holds the time, app version, device, OS release, thread name
 * and stack trace. The exception is then passed on to whichever default handler was in place when
 * install ran. install has to run before the crashes it should record. getCrashLogPath also serves
 * readers of the folder and creates the folder on demand.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception into a file of the crash log folder (listed, sent and deleted
 * by InfoActivity), then hands it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String LOG_TAG = "CC-Crash";

    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    // installs the handler once per process
    public static void install(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check stops a second install from wrapping an earlier CrashHandler, which
        // would write every report twice.
        if (!(current instanceof CrashHandler)) {
            // Keeps the application context rather than the caller's, so the handler does not hold
            // an activity for the life of the process.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context.getApplicationContext(), current));
        }
    }

    public static String getCrashLogPath(Context context) {
        File dir = new File(context.getFilesDir(), "CrashLogs");
        // A failed mkdirs is only logged; the path is returned anyway, and the later write then
        // fails inside uncaughtException's catch.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(LOG_TAG, "Cannot create crash log folder");
        }
        return dir.getAbsolutePath();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Date now = new Date();
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            String text = "Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(now)
                    + "\nVersion: " + Util.getPackageVersionString(context)
                    + "\nDevice: " + Util.getDeviceString()
                    + "\nAndroid: " + Util.getOSString()
                    + "\nThread: " + thread.getName()
                    + "\n" + trace + "\n";
            // Both stamps come from the same Date, so the file name matches the report's time;
            // milliseconds keep two crashes within one second in separate files.
            String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".txt";
            FileOutputStream out = new FileOutputStream(new File(getCrashLogPath(context), name));
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (Throwable e) {
            // Any failure while building or writing the report is caught here, so the previous
            // handler below still runs.
            Log.e(LOG_TAG, "Cannot write crash log: " + e);
        }
        // With no earlier handler, the call ends once the file is written.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
