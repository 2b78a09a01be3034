/*
 * Background job that checks the size of the log file owned by a ReportLogger, then deletes it or
 * uploads it. Files over 80 KiB are dropped unread. Files from 8 KiB up to 80 KiB are posted when
 * a network is up, and are cleared only after the server answers HTTP 200 with a JSON
 * status_message of "OK". Smaller files are left to grow.
 */
package com.bd.android.shared;

import android.os.AsyncTask;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * @hide
 */
final class LogReportTask extends AsyncTask<Void, Integer, Void> {

    final ReportLogger owner;

    LogReportTask(ReportLogger owner) {
        this.owner = owner;
    }

    @Override
    protected final Void doInBackground(Void... ignored) {
        return uploadLogFile();
    }

    private Void uploadLogFile() {
        try {
            // 81920 is 80 KiB and 8192 is 8 KiB, so a file of exactly 8192 bytes already qualifies
            // for upload.
            long max_size = 81920L;
            long min_size = 8192L;


            String logFilePath = owner.getLogFilePath();

            File logFile = new File(logFilePath);

            if (logFile.isFile()) {

                long length = logFile.length();

                if (length > max_size) {
                    // clear the old data and begin new logging cycle
                    owner.resetLogFile("bdlog.txt", true);
                } else if (length >= min_size) {
                    if (SharedUtils.isNetworkAvailable(owner.context)) {
                        // send
                        HttpResponse httpResponse = new HttpClientBuilder()
                                .build()
                                .uploadFile(ServerUrls.LOG_REPORT_ENDPOINT, logFile);

                        // A failed or non-OK upload keeps the file, so the next run can retry it.
                        boolean logSaved = false;
                        if (HttpURLConnection.HTTP_OK == httpResponse.statusCode) {
                            JSONObject jsonResponse = new JSONObject(httpResponse.body);
                            if ((jsonResponse.has("status_message")) && jsonResponse.getString("status_message").equals("OK")) {
                                logSaved = true;
                            }
                        }

                        if (logSaved) {
                            // clear the old data and begin new logging cycle
                            owner.resetLogFile("bdlog.txt", true);
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any failure, such as an unparsable response body, is logged through the same logger
            // and so is appended to the file being checked.
            ReportLogger.logError("Can not send log event report in BDMain - ThreadReadReportFile! : " + e.toString());
        }

        return null;
    }
}
