/*
 * Uploads crash tombstones left from earlier runs on a background thread. It first waits for
 * SharkLog to be initialized, then scans the configured tombstone directory for "sharklog-" files
 * whose names embed a write time in seconds. It sends each file written before the thread started
 * to the configured report host with an HTTP PUT. A file is deleted only after a 2xx response, so
 * a failed upload stays on disk for the next run.
 */
package com.tencent.slog.sharklog;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class SharkReportUnfinishedThread extends Thread
{
    /**
     * Seconds between initialization checks; the constructor always overwrites this default.
     */
    private int reportDelay = 10; // 10s

    SharkReportUnfinishedThread(int delay) {
        reportDelay = delay;
    }

    @Override
    public void run()
    {
        // Seconds since the epoch at thread start; tombstones stamped at or after this time are
        // not uploaded in this pass.
        long nowTimestamp = System.currentTimeMillis() / 1000;
        // With three checks the wait lasts at most three delays: for a delay of 10 the flag is
        // tested at 10, 20 and 30 seconds. An interrupt also ends the wait early.
        int checkInit = 3;
        try {
            do {
                Thread.sleep(reportDelay * 1000);
                if (SharkLog.getIsInitialized() || --checkInit == 0) {
                    break;
                }
            } while (true);
        } catch (InterruptedException exp) {
            exp.printStackTrace();
        }

        // Checked again because the wait also ends on timeout or interrupt.
        if (!SharkLog.getIsInitialized()) {
            SharkUtils.logW("it seems that you've forgotten to call " +
                    "SharkLog.initializeXXX, exiting unfinished reports uploading thread.");
            return;
        }

        SharkUtils.logI("processing tombstones that haven't reported");
        boolean nothingToReport = true;
        String tombstonePath = SharkLog.getStrConfig("tombstonePath");
        File[] tombstones = new File(tombstonePath).listFiles();
        if (tombstones != null) {
            for (File tombstoneFile : tombstones) {
                String tombstoneName = tombstoneFile.getName();
                // Only regular files with the "sharklog-" prefix are considered.
                if (tombstoneFile.isDirectory() || !tombstoneName.startsWith("sharklog-")) {
                    continue;
                } else {
                    // Index 9 is the length of "sharklog-", so the write time is the text between
                    // the prefix and the next dash: "sharklog-100-x" yields 100.
                    int tombstoneNameLsPos = tombstoneName.indexOf("-", 9);
                    if (tombstoneNameLsPos == -1) {
                        Log.i("SharkLog", "failed to match the tombstone filename pattern: " +
                                tombstoneName);
                        continue;
                    }
                    int tombstoneWriteTime = Integer.parseInt(tombstoneName.substring(9, tombstoneNameLsPos));
                    if (tombstoneWriteTime < nowTimestamp) {
                        nothingToReport = false;
                        try (InputStream in = new FileInputStream(tombstoneFile)) {
                            String reportHost = SharkLog.getStrConfig("reportHost");
                            int reportPort = SharkLog.getIntConfig("reportPort");
                            String reportPath = SharkLog.getStrConfig("reportPath");

                            // Endpoint values are read from native config for each file, and the
                            // request goes over plain HTTP.
                            URL url = new URL("http", reportHost, reportPort, reportPath);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("PUT");
                            conn.setRequestProperty("Content-Type", "text/plain");
                            conn.setConnectTimeout(2000);
                            conn.setReadTimeout(2000);
                            conn.setUseCaches(false);
                            conn.setDoOutput(true);
                            OutputStream out = conn.getOutputStream();
                            byte[] buff = new byte[1024];
                            int readLen = 0;
                            // Copies the file into the request body in 1 KB chunks.
                            while ((readLen = in.read(buff)) > 0) {
                                out.write(buff, 0, readLen);
                            }
                            out.close();
                            // Integer division by 100 maps every status from 200 to 299 to 2, so
                            // any 2xx deletes the tombstone and other statuses keep it.
                            if (conn.getResponseCode() / 100 == 2) {
                                tombstoneFile.delete();
                            }
                            conn.disconnect();
                            // Pauses for one second between uploads.
                            Thread.sleep(1000);
                        } catch (IOException|InterruptedException exp) {
                            // An I/O failure or an interrupt affects only the current file; the
                            // loop moves on to the next one.
                            exp.printStackTrace();
                        }
                    }
                }
            }
        }

        if (nothingToReport) {
            SharkUtils.logI("no unfinished tombstones");
        } else {
            SharkUtils.logI("all unfinished tombstones processed");
        }
    }
}
