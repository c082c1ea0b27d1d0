/*
 * Runs the precache loader, the download tasks and the caching data source against the CDN server
 * and the app's CacheManager. The CdnStreams rule sets both up fresh for each test. A segment
 * counts as cached only when value 0 holds its bytes and value 1 holds the ready marker. The tests
 * cover full precaching and the end of its threads, a map with one stream, cache hits against
 * upstream reads, entry keys and the shared open count, and downloading again an entry that lacks
 * its marker or failed.
 */
package com.startapp.android.publish.streamrail.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.startapp.android.publish.g.a.a.stats.CacheStats;
import com.startapp.android.publish.streamcache.CacheManager;
import com.startapp.android.publish.streamcache.DownloadTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StreamCacheTest {

    private static final String STREAM = "https://videos.example/film.mp4";

    @Rule
    public CdnStreams cdn = new CdnStreams();

    /**
     * The file for one value of a cache key: index 0 is the segment content and index 1 its ready
     * marker.
     */
    private File value(String key, int index) {
        return new File(cdn.cache.getDirectoryPath(), key + index);
    }

    @Test
    public void precacheDownloadsEverySegmentIntoTheDiskCacheAndItsThreadsEnd() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // With counts 3 and 2, stream 0 has segments 0.0 to 0.2 and stream 1 has 1.0 and 1.1; the
        // loop below walks the same shape with j < 3 - i.
        new PrecacheLoader(Uri.parse(cdn.publish(STREAM, 3, 2)), true, null);
        assertTrue(CdnStreams.awaitCached(cdn.cache, STREAM, 3, 2));
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3 - i; j++) {
                String key = cdn.cache.getEntry(CdnStreams.segmentUrl(STREAM, i, j));
                assertTrue(new String(Files.readAllBytes(value(key, 0).toPath())).endsWith(" " + i + "." + j));
            }
        }
        // Every thread that was not running before the load and carries the loader's worker name
        // prefix must end within the ten-second wait.
        assertTrue(CdnStreams.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("Blockbuster"))));
    }

    @Test
    public void aMapWithOneStreamIsIndexedButDownloadsNothing() throws Exception {
        new PrecacheLoader(Uri.parse(cdn.publish(STREAM, 3)), true, null);
        // Waits until the last segment of the single stream is indexed, then sleeps 200 ms so that
        // any download that had started would have written files; the cache folder must still be
        // empty.
        assertTrue(CdnStreams.await(() -> cdn.cache.getEntry(CdnStreams.segmentUrl(STREAM, 0, 2)) != null));
        Thread.sleep(200);
        assertEquals(0, new File(cdn.cache.getDirectoryPath()).list().length);
    }

    @Test
    public void cachedSegmentIsReadFromItsFileAndAnUncachedOneFromUpstream() throws Exception {
        new PrecacheLoader(Uri.parse(cdn.publish(STREAM, 2, 1)), true, null);
        assertTrue(CdnStreams.awaitCached(cdn.cache, STREAM, 2, 1));
        String cached = CdnStreams.segmentUrl(STREAM, 0, 0);
        // the CDN's copy changes: a read from the cache still gives what was downloaded
        cdn.write(cached, "changed upstream");
        // Maps a URL to a key with no files behind it, so reading that URL must fall through to
        // upstream and count a miss.
        cdn.cache.putEntry("https://videos.example/trailer.m4s", "trailerkey");
        cdn.write("https://videos.example/trailer.m4s", "trailer bytes");
        long hits = CacheStats.getInstance().getHits(), misses = CacheStats.getInstance().getMisses();

        CachingDataSource source = new CachingDataSource(RuntimeEnvironment.getApplication(), "test", null);
        // The cached copy still ends with " 0.0" although the CDN now serves other bytes, and the
        // hit count rises by one.
        assertTrue(CdnStreams.read(source, cached).endsWith(" 0.0"));
        assertEquals(hits + 1, CacheStats.getInstance().getHits());
        assertEquals("trailer bytes", CdnStreams.read(source, "https://videos.example/trailer.m4s"));
        assertEquals(misses + 1, CacheStats.getInstance().getMisses());
        // A ranged read of 5 bytes from position 8 in "trailer bytes" skips "trailer " (8
        // characters) and yields "bytes".
        assertEquals("bytes", CdnStreams.read(source, "https://videos.example/trailer.m4s", 8, 5));
    }

    @Test
    public void entriesAreKeyedWithoutSchemeAndTheOpenCountOutlivesTheInstance() {
        Context context = RuntimeEnvironment.getApplication();
        int opened = cdn.cache.getOpenCount();
        // The first put returns true. The same URL with http instead of https maps to the same key
        // without the scheme, so the second put returns false and "first" stays.
        assertTrue(cdn.cache.putEntry("https://videos.example/a.m4s", "first"));
        assertFalse(cdn.cache.putEntry("http://videos.example/a.m4s", "second"));
        assertEquals("first", cdn.cache.getEntry("videos.example/a.m4s"));
        // The open count rises by exactly one over these calls.
        assertEquals(opened + 1, cdn.cache.getOpenCount());

        // Close clears the shared instance. The instance made after it keeps the same open count
        // but no longer has the entry.
        cdn.cache.close();
        assertNull(CacheManager.getExistingInstance());
        cdn.cache = CacheManager.getInstance(context);
        assertEquals(opened + 1, cdn.cache.getOpenCount());
        assertNull(cdn.cache.getEntry("https://videos.example/a.m4s"));
    }

    @Test
    public void anEntryWithoutItsReadyMarkerIsDownloadedAgain() throws Exception {
        // a download cut off before its marker: the content and an empty marker stand in the cache
        Files.write(value("cut", 0).toPath(), "cut o".getBytes());
        Files.write(value("cut", 1).toPath(), new byte[0]);
        // Reopens the cache so that the new instance finds the half-written files in its folder.
        cdn.cache.close();
        cdn.cache = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        String url = "https://sdk.media-cdn.example/segments/cut.m4s";
        cdn.write(url, "cut off segment");
        // run is called on this thread, so the download has finished when it returns: the short
        // content has been replaced by the full body, and the URL maps to "cut".
        new DownloadTask(url, true, "cut").run();
        assertEquals("cut off segment", new String(Files.readAllBytes(value("cut", 0).toPath())));
        assertEquals("cut", cdn.cache.getEntry(url));
    }

    @Test
    public void aFailedDownloadLeavesNoReadyEntry() throws Exception {
        // The URL was never published, so the download fails; afterwards no content file, no ready
        // marker and no URL entry may remain.
        new DownloadTask("https://sdk.media-cdn.example/segments/none.m4s", true, "none").run();
        assertFalse(value("none", 0).exists());
        assertFalse(cdn.cache.openEntry("none").isReady());
        assertNull(cdn.cache.getEntry("https://sdk.media-cdn.example/segments/none.m4s"));
    }
}
