/*
 * Checks in the background whether a resource map can be fetched for a stream, then reports the
 * outcome on the UI thread to the StreamLoader and an optional listener. It first sends a HEAD
 * request. An OK response with no error stream leads to downloading the resource map JSON and
 * parsing it with Gson. That path succeeds only when the map parses and every stream has as many
 * segments as the first. Other responses are retried once with a timestamp query, and a failed
 * retry posts a report. A result of 1 passes the manifest URI with isDash true; anything else
 * passes the original URI with false.
 */
package com.startapp.android.publish.streamrail.manifest;

import android.net.Uri;
import android.os.AsyncTask;

import com.startapp.android.publish.g.a.a.manifest.model.ResourceMap;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ManifestCheckTask extends AsyncTask<URL, Void, Integer> {

    /**
     * Second receiver of the result; while null, only the loader is told.
     */
    CheckListener listener;
    private Uri manifestUri;
    StreamLoader loader;
    private Uri originalUri;


    public ManifestCheckTask(StreamLoader loader, Uri uri, Uri original) {
        this.loader = loader;
        this.manifestUri = uri;
        this.originalUri = original;
    }

    protected void notifyResult(Integer result) {
        if (result != 1) {
            if (loader != null) loader.onManifestReady(originalUri, false);
            if (listener != null) listener.onResult(originalUri, false);
        } else {
            if (loader != null) loader.onManifestReady(manifestUri, true);
            if (listener != null) listener.onResult(manifestUri, true);
        }
    }

    public interface CheckListener {
        void onResult(Uri uri, boolean isDash);
    }

    protected Integer checkManifest(URL... urls) {

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) urls[0].openConnection();
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("Accept-Encoding", "");
            int code = connection.getResponseCode();
            int result;

            // getErrorStream is non-null only when the server answered with an error body, so that
            // case is routed to the retry before the status code is considered.
            if (connection.getErrorStream() != null) {
                // retry the URL with a timestamp appended
                result = probeUrl(0, urls[0]);
            } else if (code == HttpURLConnection.HTTP_OK) {
                // fetch the resource map
                ResourceMap info = fetchInfo(urls[0].toString());
                if (info != null) {
                    result = 1;
                    int size = info.getStreamCount();
                    int firstVal = info.getSegmentCount(0);
                    boolean isSame = true;
                    // Example: segment counts 10, 10, 9 make isSame false at index 2 and stop the
                    // loop, giving 0; a single stream skips the loop and counts as consistent.
                    for (int i = 1; i < size; i++) {
                        isSame = info.getSegmentCount(i) == firstVal;
                        if (!isSame) break;
                    }

                    if (!isSame) result = 0;

                } else result = 0;
            } else {
                // retry the URL with a timestamp appended
                result = probeUrl(0, urls[0]);
            }

            return result;

        } catch (Exception e) {

            // Any exception, from the HEAD request, the retry or the JSON parse, yields 0, so the
            // callbacks fall back to the original URI.
            e.printStackTrace();
            return 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the passed code, which callers set to 0, unless the retried HEAD succeeds. The
     * current time in milliseconds is appended as a query, so each retry requests a different URL.
     */
    private int probeUrl(int code, URL u) throws IOException {
        String urlTs = u.toString() + "?" + System.currentTimeMillis();
        u = new URL(urlTs);
        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        connection.setRequestMethod("HEAD");
        connection.setRequestProperty("Accept-Encoding", "");
        int responseCode = connection.getResponseCode();
        if (connection.getErrorStream() != null) {
            reportFailure();
        } else if (responseCode == HttpURLConnection.HTTP_OK) {
            // the timestamped URL works
            code = 1;
        } else {
            reportFailure();
        }
        connection.disconnect();
        return code;
    }

    /**
     * Builds a report from the format, the original URI and the lowercase SHA-1 hex of the
     * manifest URL without its query, then posts it from the background thread.
     */
    private void reportFailure() {
        ReportBuilder builder = new ReportBuilder();
        builder.setFormat("dash");
        builder.setSourceUri(originalUri);
        builder.setManifestHash(UrlUtils.hashUrl(manifestUri.toString()).toLowerCase());
        JobReporter.post("https://jobs.media-cdn.example/job", builder.toString());
    }

    @Override
    protected Integer doInBackground(URL... urls) {
        return checkManifest(urls);
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyResult(result);
    }


    /**
     * Uses a 15 s connect and a 10 s read timeout. The status code is read but not compared,
     * because an error status makes getInputStream throw and checkManifest then returns 0. Gson
     * returns null for an empty body, which also counts as failure.
     */
    private ResourceMap fetchInfo(String url) throws IOException {
        InputStream is = null;

        try {
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setUseCaches(true);
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            connection.getResponseCode();
            is = connection.getInputStream();

            String sjson = readStream(is);

            return new Gson().fromJson(sjson, ResourceMap.class);

        } finally {
            if (is != null) {
                is.close();
            }
        }

    }

    /**
     * Line breaks are dropped, which JSON parsing does not depend on; on a read error, whatever
     * text was read so far is returned.
     */
    private String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        String line;
        try {
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
            r.close();
        } catch (IOException e) {
            //ignore
        }
        return sb.toString();
    }
}
