/*
 * Keeps one process-wide cache made of a disk store and an in-memory map from scheme-less URLs to
 * strings. getInstance must run first, since it opens the store and sets the context that
 * getExistingInstance, CacheEntry and the shared-preference counters rely on. CacheEntry reads or
 * writes one key of the shared static store. Value 0 of a key holds the content and value 1 holds
 * the "RDY" completion marker. putEntry and setIndex fill the map, and close tears the static
 * state down.
 */
package com.startapp.android.publish.streamcache;

import android.content.Context;
import android.content.SharedPreferences;

import com.startapp.android.publish.common.log.Logger;
import com.startapp.android.publish.common.media.stream.prefetch.streamcache.disk.DiskCache;
import com.startapp.android.publish.common.media.stream.util.IndexRegistry;
import com.startapp.android.publish.common.media.stream.util.StorageUtils;
import com.startapp.android.publish.g.a.a.manifest.model.ResourceMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class CacheManager {

    /**
     * Wraps one store key, either for reading a finished entry or for writing a new one. After
     * construction exactly one of input or output is set: input when the entry is ready, output
     * otherwise.
     */
    public final class CacheEntry {

        /**
         * Snapshot of the key, or null when the key did not exist.
         */
        private DiskCache.CacheSnapshot entryRecord;
        private DiskCache.CacheEditor editor;
        private OutputStream output;
        private InputStream input;
        private String key;
        private boolean ready = false;

        public CacheEntry(String key_) throws IOException {

            this.key = key_;
            this.entryRecord = CacheManager.store.get(key_);

            if (this.entryRecord == null) {

                this.editor = CacheManager.store.edit(key_);
                this.ready = false;
                // Value 0 receives the content, and value 1 is left for the marker that commit
                // writes.
                this.output = this.editor.newOutputStream(0);

            } else {
                // an entry is complete once its second value holds the "RDY" marker
                this.ready = this.entryRecord.getString(1).equals("RDY");

                if (!this.ready) {
                    // an unfinished entry is dropped and written anew, as a missing one is
                    this.input = null;
                    CacheManager.store.remove(key_);
                    this.editor = CacheManager.store.edit(key_);
                    this.output = this.editor.newOutputStream(0);
                } else {
                    this.input = this.entryRecord.getInputStream(0);
                }

            }

        }

        public OutputStream getOutput() {
            return this.output;
        }

        public boolean isReady() {
            return this.ready;
        }

        /**
         * Does nothing when already ready, so a second call cannot reopen the editor. Exceptions
         * are swallowed; ready is set true only once the entry is committed.
         */
        public void commit() {

            if (!this.ready) {

                try {
                    // The marker goes into value 1 before the editor commits, so a later
                    // CacheEntry on this key sees the entry as complete. The snapshot is then
                    // re-read so that input serves the committed content.
                    this.editor.newOutputStream(1).write("RDY".getBytes());
                    this.editor.commit();
                    this.ready = true;
                    this.entryRecord = CacheManager.store.get(key);
                    this.input = this.entryRecord.getInputStream(0);
                } catch (Exception ex) {
                }
            }

        }

    }

    private static CacheManager instance;

    private static Context appContext;

    /**
     * Static, so every CacheEntry, whichever instance created it, uses this one store.
     */
    private static DiskCache store;

    private final String cacheName = "SuperCache";

    private HashMap<String, String> entries;

    private ResourceMap index;

    /**
     * A failure to open the store is logged and not thrown, so the instance is still created.
     */
    private CacheManager(Context cntx_) {

        appContext = cntx_;
        this.entries = new HashMap<String, String>();

        try {
            // Allows two values per key (content and marker) and a size limit of 52428800 bytes,
            // which is 50 MiB.
            this.initStore(2, 52428800);
        } catch (Exception ex) {
            Logger.error(this.cacheName, "init Error", ex);
        }
    }

    /**
     * The context is used only on the first call. Later calls return the same instance whatever
     * context they pass.
     */
    public static CacheManager getInstance(Context cntx_) {

        if (null == CacheManager.instance) {
            CacheManager.instance = new CacheManager(cntx_);
        }

        return CacheManager.instance;
    }

    /**
     * Returns null before getInstance has run and again after close.
     */
    public static CacheManager getExistingInstance() {
        return CacheManager.instance;
    }

    public int getEntryCount() {
        return CacheManager.instance.entries.size();
    }

    public void initStore(int valueCount, long sizeLimit) throws IOException {
        // The store sits in a directory named after cacheName, with 1 as its version argument.
        CacheManager.store = DiskCache.open(StorageUtils.getCacheDir(appContext, this.cacheName), 1, valueCount, sizeLimit);
    }

    public CacheEntry openEntry(String key_) throws IOException {
        return new CacheEntry(key_);
    }

    /**
     * Counts new map entries added through putEntry, storing the count in private shared
     * preferences under the cacheName key. Because commit writes synchronously, the count outlives
     * the process.
     */
    private void bumpOpenCount() {

        SharedPreferences internalPrefs = CacheManager.appContext.getSharedPreferences("", Context.MODE_PRIVATE);

        int bumpedCount = internalPrefs.getInt(this.cacheName, 0) + 1;

        internalPrefs.edit().putInt(this.cacheName, bumpedCount).commit();

    }

    public int getOpenCount() {

        SharedPreferences internalPrefs = CacheManager.appContext.getSharedPreferences("", Context.MODE_PRIVATE);

        return internalPrefs.getInt(this.cacheName, 0);

    }

    public String getDirectoryPath() {
        return CacheManager.store.getDirectory().getAbsolutePath();
    }

    public boolean putEntry(String url_, String hlsSignature_) {

        url_ = url_.replace("http://", "");
        url_ = url_.replace("https://", "");

        if (null == CacheManager.instance.entries.get(url_)) {
            CacheManager.instance.entries.put(url_, hlsSignature_);
            this.bumpOpenCount();
            return true;
        } else {
            return false;
        }

    }

    public String getEntry(String url_) {
        // Uses the same normalization as putEntry, so an http lookup and an https lookup find the
        // same entry.
        url_ = url_.replace("http://", "");
        url_ = url_.replace("https://", "");
        return CacheManager.instance.entries.get(url_);
    }

    public void setIndex(ResourceMap index_) {

        // The index is registered and stored before loadIndex runs, because loadIndex reads
        // this.index.
        IndexRegistry.register(index_);
        this.index = index_;

        this.loadIndex();
    }

    // Registers every stream of the manifest under its URL without scheme, keeping entries already known
    protected void loadIndex() {

        // Loops over streams on the outside and over each stream's segments on the inside.
        int categoryCount = this.index.getStreamCount();

        String index;

        for (int category = 0; category < categoryCount; category++) {

            int indexCount = this.index.getSegmentCount(category);

            for (int position = 0; position < indexCount; position++) {
                index = this.index.getSegmentUrl(category, position);
                index = index.replace("http://", "");
                index = index.replace("https://", "");

                if (null == CacheManager.instance.entries.get(index)) {

                    // The stored value is the segment path requested with 0 as its third argument.
                    CacheManager.instance.entries.put(index, this.index.getSegmentPath(category, position, 0));
                }

            }

        }

    }

    public void close() {

        try {
            // The store is closed first. If that throws, the instance, context, map and index all
            // stay as they were, because the exception is swallowed.
            CacheManager.store.close();

            CacheManager.instance = null;
            CacheManager.appContext = null;

            this.entries.clear();
            this.entries = null;

            this.index.clear();
            this.index = null;
        } catch (Exception ex) {
        }
    }
}
