package com.startapp.android.publish.g.a.a.index;

import com.startapp.android.publish.g.a.a.manifest.model.ResourceMap;
import com.startapp.android.publish.streamcache.CacheManager;

/**
 * Hands each fetched resource map to its CacheManager as the index, so every segment URL
 * resolves to its cache key before and after its download.
 */
public class IndexRegistry {

    private static IndexRegistry instance;

    private final CacheManager cacheManager;

    private IndexRegistry(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public static synchronized IndexRegistry getInstance(CacheManager cacheManager) {
        // One instance at a time: asking with another manager replaces it. An instance handed out
        // before keeps its own manager.
        if (instance == null || instance.cacheManager != cacheManager) {
            instance = new IndexRegistry(cacheManager);
        }
        return instance;
    }

    public void register(ResourceMap map) {
        // Passed on as is to setIndex.
        cacheManager.setIndex(map);
    }
}
