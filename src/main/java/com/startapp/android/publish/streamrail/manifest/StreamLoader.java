/*
 * Decides how a media URI is played and reports it through onManifestReady. A URI containing .mpd
 * is used directly as DASH, and a file URI passes through as non-DASH, both answered at once on
 * the calling thread. Any other URI is mapped to a hashed manifest URL. Its resource map is then
 * checked by a ManifestCheckTask, which calls onManifestReady later.
 */
package com.startapp.android.publish.streamrail.manifest;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class StreamLoader {

    public Uri sourceUri;
    public Uri infoUri;
    public Uri originalUri;

    private ManifestCheckTask task;

    public abstract void onManifestReady(Uri uri, boolean isDash);

    public void load(Uri uri) {

        try {
            if (uri.toString().contains(".mpd")) {

                sourceUri = uri;
                infoUri = Uri.parse(UrlUtils.buildInfoUrl(sourceUri.toString()));
                onManifestReady(uri, true);

            } else if ("file".equals(uri.getScheme())) {

                onManifestReady(uri, false);

            } else {

                sourceUri = Uri.parse(UrlUtils.buildManifestUrl(uri));
                infoUri = Uri.parse(UrlUtils.buildInfoUrl(sourceUri.toString()));
                originalUri = uri;

                try {
                    URL url = new URL(infoUri.toString());
                    // Each load gets a new task for its URIs: an AsyncTask runs only once.
                    task = new ManifestCheckTask(this, sourceUri, originalUri);

                    task.execute(url);

                } catch (MalformedURLException e) {
                }

            }
        } catch (Exception e) {
        }


    }
}
