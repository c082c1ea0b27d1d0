package com.startapp.android.publish.g.a.a.stats;

/**
 * Counts the reads that CachingDataSource served from the cache (hits) and from upstream
 * (misses), and their bytes.
 */
public class CacheStats {

    /**
     * Made eagerly, so getInstance needs no lock.
     */
    private static final CacheStats instance = new CacheStats();

    private long hits, misses, bytes;

    public static CacheStats getInstance() {
        return instance;
    }

    /**
     * Each call counts one read. bytes sums the known lengths of hits and misses alike.
     */
    public synchronized void record(String key, boolean hit, long length) {
        if (hit) {
            hits++;
        } else {
            misses++;
        }
        if (length >= 0) {
            // a miss of unknown length (-1) adds no bytes
            bytes += length;
        }
    }

    public synchronized long getHits() {
        return hits;
    }

    public synchronized long getMisses() {
        return misses;
    }

    public synchronized long getBytes() {
        return bytes;
    }
}
