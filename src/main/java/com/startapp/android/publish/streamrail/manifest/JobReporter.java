/*
 * Sends a report body as a JSON POST over HttpURLConnection, and hands any exception to
 * Logger.error instead of throwing it.
 */
package com.startapp.android.publish.streamrail.manifest;

import com.startapp.android.publish.common.log.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JobReporter {

    /**
     * POSTs the JSON body to url; a failure is logged, never thrown into the caller.
     */
    public static void post(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Reading the response code waits for the server's answer before disconnecting, but
            // the status itself is never checked.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            // Bad URLs, I/O errors and encoding errors all land here alike.
            Logger.error("JobReporter", "report to " + url + " failed", e);
        }
    }
}
