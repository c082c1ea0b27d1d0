/*
 * Checks whether the manifest behind a task name is reachable, and starts a PrecacheLoader for it
 * when it is. run builds the manifest URL and the info URI, then sends a HEAD request. A 200 with
 * no error stream, either on the first try or on a cache-busting retry, sets the status to 1; a
 * failed retry posts a failure report. Status 1 hands the info URI to a new PrecacheLoader with
 * this job as its callback, and status 0 calls onReady directly. Threads are named the same way as
 * in DownloadTask.
 */
package com.startapp.android.publish.streamcache;

import android.net.Uri;

import com.startapp.android.publish.streamrail.manifest.JobReporter;
import com.startapp.android.publish.streamrail.manifest.PrecacheLoader;
import com.startapp.android.publish.streamrail.manifest.ReportBuilder;
import com.startapp.android.publish.streamrail.manifest.UrlUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class PrefetchJob implements PrecacheLoader.LoadCallback, Runnable {

    private static final Object LOCK = new Object();

    private static final ThreadLocal<StringBuilder> threadNameBuilder = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return createBuilder();
        }

        protected StringBuilder createBuilder() {
            return new StringBuilder("Blockbuster-");
        }
    };

    private static final AtomicInteger idCounter = new AtomicInteger();

    String taskName;
    /**
     * Set during run, and later read by reportFailure for the manifest hash.
     */
    String sourceUrl;
    Uri cacheUri;
    PrefetchQueue.Entry callback;
    /**
     * Gives each job a distinct serial number, counting up from 1.
     */
    final int serial = idCounter.incrementAndGet();

    public PrefetchJob(String taskName) {

        this.taskName = taskName;

    }

    static void renameThread(String baseName) {
        StringBuilder nameBuilder = threadNameBuilder.get();
        // Keeps the 12-character prefix and replaces the rest with the task name.
        nameBuilder.ensureCapacity(baseName.length() + 12);
        nameBuilder.replace(12, nameBuilder.length(), baseName);
        Thread.currentThread().setName(nameBuilder.toString());
    }

    public PrefetchQueue.Entry getCallback() {
        return this.callback;
    }

    public int getSerial() {
        return this.serial;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = null;
            URL contentURL;
            renameThread(taskName);

            // 1 once the stream answered the HEAD request with 200, else 0
            int status = 0;

            try {

                // The manifest URL and the info URI are both derived from the task name, and the
                // URI is the one passed to the loader.
                this.sourceUrl = UrlUtils.buildManifestUrlFromString(this.taskName);
                contentURL = new URL(sourceUrl);
                this.cacheUri = Uri.parse(UrlUtils.buildInfoUrl(this.sourceUrl));

                connection = (HttpURLConnection) contentURL.openConnection();

                connection.setRequestMethod("HEAD");
                // An empty Accept-Encoding header asks the server for the uncompressed
                // representation.
                connection.setRequestProperty("Accept-Encoding", "");
                int response = connection.getResponseCode();
                // A 200 counts only when there is no error stream. Every other outcome goes to the
                // retry with status still 0.
                if (connection.getErrorStream() == null) {
                    if (response == HttpURLConnection.HTTP_OK) {
                        status = 1;
                    } else {
                        status = this.probeUrl(status, contentURL);
                    }
                } else {
                    status = this.probeUrl(status, contentURL);
                }

            } catch (Exception ex) {
                // An exception thrown here or inside probeUrl leaves status at 0, so the job ends
                // through onReady.
                ex.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            switch (status) {

                case 0:
                    this.onReady();
                    break;

                case 1:

                    // The loader receives this job as its callback, and the job keeps no reference
                    // to the loader.
                    new PrecacheLoader(this.cacheUri, true, this);

                    break;

                default:
                    break;

            }

        } catch (Exception ex) {
        }
    }

    // Repeats the HEAD request with a cache-busting query and reports a failure if it still fails
    private int probeUrl(int status, URL contentURL) throws IOException {
        // Appending "?" and the current time in milliseconds gives a distinct URL on each try, so
        // no cached response is reused.
        String probeURI = contentURL + "?" + (System.currentTimeMillis());
        URL probeURL = new URL(probeURI);

        HttpURLConnection probeConn = (HttpURLConnection) probeURL.openConnection();
        probeConn.setRequestMethod("HEAD");
        probeConn.setRequestProperty("Accept-Encoding", "");

        int probeResponse = probeConn.getResponseCode();

        // Only a 200 with no error stream turns the status into 1. Otherwise a report is posted
        // and the status passed in comes back unchanged.
        if (probeConn.getErrorStream() == null) {
            if (probeResponse == HttpURLConnection.HTTP_OK) {
                status = 1;
            } else {
                reportFailure();
            }
        } else {
            reportFailure();
        }
        probeConn.disconnect();
        return status;
    }

    /**
     * The report carries the "dash" format, the task name and the lowercase hash of the source
     * URL.
     */
    private void reportFailure() {
        ReportBuilder builder = new ReportBuilder();
        builder.setFormat("dash");
        builder.setTask(taskName);
        String displayUrl = UrlUtils.hashUrl(sourceUrl).toLowerCase();
        builder.setManifestHash(displayUrl);
        JobReporter.post("https://collector.example/job", builder.toString());
    }

    @Override
    public void onReady() {
        // Fixed name marks the worker thread as free after a job ends without a load, or once the
        // loader has queued its downloads.
        Thread.currentThread().setName("Blockbuster-Idle");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        try {
            this.taskName = null;
            this.sourceUrl = null;
            this.cacheUri = null;
        } catch (Exception ex) {
        }
    }

}
