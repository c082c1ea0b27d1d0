/*
 * Runs a player's calls through the stream cache in order: precaching two published streams,
 * reading one segment of each through a caching data source, loading three stream URIs and
 * prefetching two, and printing what each step gives. One CdnStreams instance holds the shared
 * cache and server from before() to after(), and every step works against that cache.
 */
package com.startapp.android.publish.streamrail.manifest;

import android.content.Context;
import android.net.Uri;

import com.startapp.android.publish.g.a.a.stats.CacheStats;
import com.startapp.android.publish.streamcache.CacheManager;
import com.startapp.android.publish.streamcache.PrefetchJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The stream-cache library's example, not part of the suite: a player's calls under Robolectric,
 * against streams served by the CDN stand-in, printing what each gives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartStreamExample {

    @Test
    public void example() throws Exception {
        CdnStreams cdn = new CdnStreams();
        cdn.before();
        Context context = RuntimeEnvironment.getApplication();
        CacheManager cache = cdn.cache;

        String film = "https://videos.example/film.mp4", trailer = "https://videos.example/trailer.mp4";
        new PrecacheLoader(Uri.parse(cdn.publish(film, 2, 2)), true, null);
        // the trailer is indexed but not downloaded, so its reads go upstream
        new PrecacheLoader(Uri.parse(cdn.publish(trailer, 2, 2)), false, null);
        // Blocks until the film's segments are cached, so the file count printed below is not read
        // mid-download.
        CdnStreams.awaitCached(cache, film, 2, 2);
        // The directory's file count is halved before it is printed as the segment count.
        System.out.println("Precached " + film + ": " + new File(cache.getDirectoryPath()).list().length / 2
                + " segments in " + cache.getDirectoryPath());

        CachingDataSource source = new CachingDataSource(context, "example-player", null);
        CacheStats stats = CacheStats.getInstance();
        for (String url : new String[]{CdnStreams.segmentUrl(film, 0, 1), CdnStreams.segmentUrl(trailer, 0, 1)}) {
            // Hits are read before each read, so a rise in the shared CacheStats counter
            // afterwards marks that read as served from a cache file.
            long hits = stats.getHits();
            String read = CdnStreams.read(source, url);
            System.out.println("Read " + url + (stats.getHits() > hits ? " from its cache file" : " from upstream")
                    + ": \"" + read + "\"");
        }
        System.out.println("Cache stats: " + stats.getHits() + " hits, " + stats.getMisses() + " misses, " + stats.getBytes() + " bytes");

        String unequal = "https://videos.example/unequal.mp4", missing = "https://videos.example/missing.mp4";
        cdn.publish(unequal, 2, 3);
        for (String uri : new String[]{film, unequal, missing}) {
            // Index 0 holds the manifest URI and index 1 the DASH flag; the final array lets the
            // anonymous callback write both.
            Object[] answer = new Object[2];
            new StreamLoader() {
                @Override
                public void onManifestReady(Uri ready, boolean isDash) {
                    answer[1] = isDash;
                    // Set after the flag because the wait below ends as soon as index 0 is
                    // non-null; in the other order the printed flag could still be unset.
                    answer[0] = ready;
                }
            }.load(Uri.parse(uri));
            CdnStreams.await(() -> answer[0] != null);
            System.out.println("Load " + uri + " -> " + answer[0] + (Boolean.TRUE.equals(answer[1]) ? " (DASH)" : " (original)"));
        }

        String next = "https://videos.example/next.mp4";
        cdn.publish(next, 2, 1);
        new PrefetchJob(next).run();
        new PrefetchJob("https://videos.example/gone.mp4").run();
        // The value awaitCached returns is printed as the answer to whether every segment was
        // cached.
        System.out.println("Prefetch " + next + ": every segment cached " + CdnStreams.awaitCached(cache, next, 2, 1));
        System.out.println("Reports received by the stand-in: " + cdn.server.reports());
        cdn.after();
    }
}
