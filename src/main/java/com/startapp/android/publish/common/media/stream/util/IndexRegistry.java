package com.startapp.android.publish.common.media.stream.util;

import com.startapp.android.publish.g.a.a.manifest.model.ResourceMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every resource map that a CacheManager has taken as its index.
 */
public class IndexRegistry {

    /**
     * Maps are only ever added here, never removed.
     */
    private static final List<ResourceMap> maps = new ArrayList<ResourceMap>();

    public static synchronized void register(ResourceMap map) {
        maps.add(map);
    }
}
