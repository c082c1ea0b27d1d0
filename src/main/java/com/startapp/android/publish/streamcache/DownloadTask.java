/*
 * Fetches one URL into the cache entry under cacheKey, unless that entry is already complete, and
 * then records the URL in CacheManager's map. CacheManager must already have an instance, because
 * run reaches it through getExistingInstance. While running, the worker thread carries the URL in
 * its name, and it is renamed idle on every exit path.
 */
package com.startapp.android.publish.streamcache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTask implements Runnable {

    private static final Object LOCK = new Object();

    /**
     * Each thread reuses its own builder, which always starts with the 12-character prefix
     * "Blockbuster-".
     */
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

    String url;
    boolean cacheable = false;
    String cacheKey = null;
    /**
     * Gives each task a distinct serial number, counting up from 1 across all instances.
     */
    final int serial = idCounter.incrementAndGet();

    public DownloadTask(String url_, boolean cacheable_, String cacheKey_) {

        this.url = url_;
        this.cacheable = cacheable_;
        this.cacheKey = cacheKey_;
    }

    /**
     * Replacing from offset 12 keeps the prefix and swaps out whatever name came before. For
     * example, the base "host/a.ts" yields "Blockbuster-host/a.ts".
     */
    static void renameThread(String baseName) {
        StringBuilder nameBuilder = threadNameBuilder.get();
        nameBuilder.ensureCapacity(baseName.length() + 12);
        nameBuilder.replace(12, nameBuilder.length(), baseName);
        Thread.currentThread().setName(nameBuilder.toString());
    }

    @Override
    public void run() {

        try {

            InputStream is = null;
            URL uriObject = null;
            HttpURLConnection uriConnection = null;

            renameThread(url);

            try {
                // .. check for cache ..
                CacheManager.CacheEntry entry = CacheManager.getExistingInstance().openEntry(this.cacheKey);
                // A complete entry needs no download. The outer finally still resets the thread
                // name.
                if (entry.isReady()) {
                    return;
                }

                uriObject = new URL(this.url);

                uriConnection = (HttpURLConnection) uriObject.openConnection();
                uriConnection.setUseCaches(true);
                // Times are in milliseconds: 10 s for reads and 15 s for connecting.
                uriConnection.setReadTimeout(10000);
                uriConnection.setConnectTimeout(15000);
                uriConnection.setRequestMethod("GET");
                uriConnection.setDoInput(true);
                uriConnection.connect();

                uriConnection.getResponseCode();

                is = uriConnection.getInputStream();

                // .. commit this entry ..
                if (!entry.isReady()) {
                    byte[] chunk = new byte[256];
                    int chunkLength = 0;
                    // Copies the body in chunks of at most 256 bytes into value 0 until read
                    // returns -1.
                    while ((chunkLength = is.read(chunk)) != -1) {
                        entry.getOutput().write(chunk, 0, chunkLength);
                    }
                    entry.commit();
                    // .. register updated index ..
                    CacheManager.getExistingInstance().putEntry(this.url, this.cacheKey);
                }

            } finally {
                // The input stream is closed whether or not the copy succeeds. Any exception still
                // reaches the outer catch, which prints it.
                if (is != null) {
                    is.close();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Thread.currentThread().setName("Blockbuster-Idle");
        }
    }

}
