/*
 * Process-wide logger that appends JSON error entries to a file in the app's internal storage and
 * hands that file to LogReportTask for upload. getInstance builds the single instance once. Its
 * constructor records the context, turns on logcat echo for debuggable apps, points the logger at
 * bdlog.txt and starts the upload check. The static logError methods do nothing until that
 * instance exists; after that they build an entry with caller, thread, app and OS details, may
 * mirror it to logcat, and append it through appendToFile.
 */
package com.bd.android.shared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

/**
 * Use this class for logging purposes
 */
public final class ReportLogger {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ReportLogger instance = null;
    Context context = null;

    private static SettingsStore settings = null;

    private String fileName = null;
    private String tag = null;
    /**
     * Static and separate from the debug flag held by SettingsStore; it is set only from the app's
     * debuggable flag.
     */
    private static boolean debugMode = false;

    /**
     * @hide
     */
    private ReportLogger(Context ctx) {

        // With a null context, getInstance still keeps this instance, but it has no file name.
        // Every later log call then returns early, and a later getInstance call with a real
        // context does not replace it.
        if (ctx == null) {
            return;
        }

        try {
            context = ctx;

            if (SharedUtils.isDebuggable(ctx)) {
                debugMode = true;
            }

            settings = SettingsStore.peekInstance();

            setTag("BDMAIN");

            resetLogFile("bdlog.txt", false);

            // The upload check runs once per creation of the instance, after the file name is set.
            new LogReportTask(this).execute();
        } catch (Exception e) {
        }
    }

    /**
     * @return file path on internal storage of the log file
     * @hide
     */
    public synchronized String getLogFilePath() {
        File basePath = context.getFilesDir();
        String baseDir = null;
        String localFilePath = null;
        if (basePath != null) {
            baseDir = basePath.getAbsolutePath() + "/";
            // Null when the files directory is unavailable; LogReportTask then fails inside its
            // catch.
            localFilePath = baseDir + fileName;
        }

        return localFilePath;
    }

    /**
     * @hide
     */
    private synchronized void useLogFile(String filename, int mode) throws Exception {
        fileName = filename;

        if (context != null) {
            // check whether the log file exists
            try {
                // Only probes for the file; the file is created by the first appendToFile.
                FileInputStream inputStream = context.openFileInput(fileName);
                inputStream.close();

            } catch (Exception ignored) {
                // file does not exist yet
            }

        } else {
            throw new Exception("no context set!");
        }
    }

    /**
     * @hide
     */
    synchronized void resetLogFile(String filename, boolean delete) throws Exception {
        if (context == null)
            throw new Exception("no context set!");

        // Deleting before the name is set again starts a new, empty log cycle.
        if (delete)
            context.deleteFile(filename);

        useLogFile(filename, 0);
    }

    /**
     * @hide
     */
    private synchronized void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Get instance of the log report class
     *
     * @param context
     * @return instance of the log report class
     */
    public static synchronized ReportLogger getInstance(Context context) {
        if (instance == null) {
            instance = new ReportLogger(context);
        }

        return instance;
    }

    /**
     * @hide
     */
    private void buildLogEntry(LogLevel level, String data) {
        String formatedData = "";

        // fileName stays null until resetLogFile succeeds, so entries from an instance built
        // without a context are dropped here.
        if (fileName == null) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            JSONObject jsonReport = new JSONObject();

            jsonReport.putOpt("date", SharedUtils.getFormattedDate());

            switch (level) {
                case ERROR_NO_STACKTRACE:
                case ERROR:
                    jsonReport.putOpt("type", "ERROR");
                    formatedData += "[ERROR]";
                    break;

                case WARNING:
                    jsonReport.putOpt("type", "WARNING");
                    formatedData += "[WARNING]";
                    break;

                default:
                    break;
            }

            String threadName = Thread.currentThread().getName();
            jsonReport.putOpt("thread", threadName);
            formatedData += "[Thread: " + threadName + "]";

            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // The frame at fixed depth five is reported as the source of the entry; if the stack
            // were shorter, the index would throw and the catch would drop the entry.
            formatedData += " [File: " + stackTrace[5].getFileName() + "]";
            jsonReport.putOpt("file", stackTrace[5].getFileName());

            formatedData += " [Method: " + stackTrace[5].getMethodName() + "]";
            jsonReport.putOpt("method", stackTrace[5].getMethodName());

            formatedData += " [Data: " + data + "]";
            jsonReport.putOpt("message", data);

            // Only ERROR adds the full stack trace; ERROR_NO_STACKTRACE is written with type ERROR
            // but without one.
            if (level == LogLevel.ERROR) {
                String stackTraceText = "";
                formatedData += " [StackTrace:\n";
                for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                    stackTraceText += element.toString() + "\n";
                    formatedData += element.toString() + "\n";
                }
                formatedData += " ]";
                jsonReport.putOpt("stacktrace", stackTraceText);
            }

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            jsonReport.putOpt("app_version", pInfo.versionName);
            jsonReport.putOpt("os_version", Build.VERSION.RELEASE);
            jsonReport.putOpt("packagename", context.getPackageName());

            json.putOpt("report", jsonReport);

            if (debugMode) {
                // also show in logcat
                String tagString = "VendorApp";
                if (tag != null) {
                    tagString = tag;
                }
                switch (level) {
                    case ERROR_NO_STACKTRACE:
                    case ERROR:
                        Log.e(tagString, formatedData);
                        break;
                    case WARNING:
                        Log.w(tagString, formatedData);
                        break;
                    default:
                        break;
                }
            }
            // Each entry is a JSON object followed by a comma and a newline, such as
            // {"report":{...}}, so the file is a comma-separated run of objects rather than one
            // JSON document.
            appendToFile(json.toString() + ",");
        } catch (Exception error) {

        }

    }

    /**
     * @hide
     */
    private synchronized void appendToFile(String data) {
        // (Re)open output file and append a line to it
        if (context != null) {
            // The file is reopened in append mode for every entry and closed even when a write
            // fails. Write failures drop the entry.
            try (FileOutputStream logFile = context.openFileOutput(fileName, Context.MODE_APPEND)) {
                OutputStreamWriter writer = new OutputStreamWriter(logFile, "UTF-8");

                writer.write(data);
                writer.write("\n");

                writer.flush();
                writer.close();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Add an ERROR entry to the log
     *
     * @param data the data to be saved
     */
    public static synchronized void logError(String data) {
        // Calls made before getInstance are silently discarded.
        if (instance != null) {
            instance.buildLogEntry(LogLevel.ERROR, data);
        }
    }

    /**
     *
     * Add an ERROR entry to the log
     *
     * @param data the data to be saved
     */
    public static synchronized void logErrorWithoutStackTrace(String data) {
        if (instance != null) {
            instance.buildLogEntry(LogLevel.ERROR_NO_STACKTRACE, data);
        }
    }

    /**
     * @hide
     */
    public static synchronized void setSendLogReport(boolean value) {
        // Delegates to the SettingsStore instance captured by the constructor, which is whatever
        // peekInstance returned at that time.
        settings.setSendLogReport(value);
    }
}
