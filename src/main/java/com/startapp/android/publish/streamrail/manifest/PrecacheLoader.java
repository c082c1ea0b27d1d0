/*
 * Downloads a stream's resource map in the background and can queue a download of every segment it
 * lists, all on one pool of up to eight threads. The constructor starts the work at once. The
 * first task fetches and parses the map and registers it with IndexRegistry. For maps with at
 * least two streams, it enqueues segment downloads and calls onReady. clear nulls the URI and
 * callback, and the task checks the callback for null just before calling it.
 */
package com.startapp.android.publish.streamrail.manifest;

import android.net.Uri;

import com.startapp.android.publish.g.a.a.index.IndexRegistry;
import com.startapp.android.publish.streamcache.CacheManager;
import com.startapp.android.publish.streamcache.DownloadTask;
import com.startapp.android.publish.g.a.a.manifest.model.ResourceMap;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PrecacheLoader {
    /**
     * Sets the Keep Alive duration
     */
    private static final long KEEP_ALIVE_TIME = 1;
    /**
     * Sets the Time Unit to seconds
     */
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Core thread pool size
     */
    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 8;
    // Queue of tasks: the resource map download, then the segment downloads
    private final BlockingQueue<Runnable> workQueue;
    LoadCallback listener;
    private final ThreadPoolExecutor executor;
    Uri manifestUri;
    ResourceMap info;



    public interface LoadCallback {
        public void onReady();
    }



    public void clear()
    {
        try {
            manifestUri = null;
            listener = null;
            // info is null until the first task sets it; the resulting exception is swallowed, so
            // clear may be called at any time.
            info.clear();
        } catch (Exception e) {

        }
    }

    public PrecacheLoader(Uri source, final boolean preloadSegments, final LoadCallback callback) {

        listener = callback;
        manifestUri = source;

        workQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum are equal, so the pool grows to 8 threads; the keep-alive ends each
        // one once it has been idle that long, so a finished loader holds none.
        executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, workQueue);
        executor.allowCoreThreadTimeOut(true);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a pool thread; if clear has already nulled manifestUri, this throws
                    // and the task ends quietly.
                    info = fetchInfo(manifestUri.toString());

                    if (info != null) {

                        IndexRegistry.getInstance(CacheManager.getExistingInstance()).register(info);

                        int size = info.getStreamCount();
                        // With fewer than two streams, the map is still registered but nothing is
                        // queued and onReady is not called.
                        if (size < 2) return;

                        // Segment tasks go on this same executor and run after or alongside this
                        // task, so onReady means queued, not downloaded.
                        enqueueSegments(size, preloadSegments);
                        if(listener!=null)
                        listener.onReady();
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
    }

    /**
     * Same request as in ManifestCheckTask. An error status makes getInputStream throw, and the
     * first task then ends without a callback.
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
     * Always returns true, and queues nothing when enqueue is false. Example: two streams with 3
     * and 4 segments queue 7 DownloadTasks. Each task gets its URL, the cacheable flag and the
     * path from getSegmentPath with 0 as the last argument.
     */
    protected boolean enqueueSegments(int size, boolean enqueue) {

        if (!enqueue) return true;

        for (int i = 0; i < size; i++) {
            int segCount = info.getSegmentCount(i);
            for (int j = 0; j < segCount; j++) {
                String segUrl = info.getSegmentUrl(i, j);
                try {

                    String path = info.getSegmentPath(i, j, 0);
                    // An exception while building or submitting one task is printed and skipped,
                    // so later segments still queue.
                    executor.execute(new DownloadTask(segUrl, info.isSegmentCacheable(i, j), path));
                } catch (Exception e) {

                    e.printStackTrace();

                }
            }
        }

        return true;
    }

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
