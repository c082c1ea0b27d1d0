package com.startapp.android.publish.g.a.a.manifest.model;

import java.util.List;

/**
 * A stream's resource map, read by Gson from its info.json:
 * {"streams": [{"segments": [{"url": "...", "paths": ["cache key"], "cacheable": true}]}]}.
 */
public class ResourceMap {

    /**
     * Set by Gson. It is null when info.json has no streams, and getStreamCount reads that as 0.
     */
    private List<Stream> streams;

    static class Stream {
        List<Segment> segments;
    }

    static class Segment {
        String url;
        List<String> paths;
        /**
         * A segment without the field reads as false.
         */
        boolean cacheable;
    }

    public int getStreamCount() {
        return streams == null ? 0 : streams.size();
    }

    public int getSegmentCount(int stream) {
        // These assume streams is set and the indices are in range; otherwise they throw.
        return streams.get(stream).segments.size();
    }

    public String getSegmentUrl(int stream, int segment) {
        return streams.get(stream).segments.get(segment).url;
    }

    /**
     * The cache key of path pathIndex of the segment.
     */
    public String getSegmentPath(int stream, int segment, int pathIndex) {
        return streams.get(stream).segments.get(segment).paths.get(pathIndex);
    }

    /**
     * Whether the segment may be cached, as DownloadTask takes it.
     */
    public boolean isSegmentCacheable(int stream, int segment) {
        return streams.get(stream).segments.get(segment).cacheable;
    }

    public void clear() {
        // After this, getStreamCount is 0 and the other getters throw.
        streams = null;
    }
}
