package com.startapp.android.publish.streamrail.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.startapp.android.publish.g.a.a.h.h;
import com.startapp.android.publish.g.a.a.stats.CacheStats;
import com.startapp.android.publish.streamcache.CacheManager;
import com.startapp.android.publish.streamcache.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StreamCacheTest {

    private static final String STREAM = "https://videos.example/film.mp4";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CdnStreams cdn;
    private CacheManager cache;

    @Before
    public void serve() throws IOException {
        cdn = new CdnStreams(folder.getRoot());
        cache = CacheManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        cache.close();
        cdn.server.stop();
    }

    private File value(String key, int index) {
        return new File(cache.getDirectoryPath(), key + index);
    }

    private static String read(CachingDataSource source, String url) throws IOException {
        source.a(new h(Uri.parse(url), 0, -1, null, 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[3];
        for (int read; (read = source.a(buffer, 0, buffer.length)) != -1; ) {
            out.write(buffer, 0, read);
        }
        source.a();
        return out.toString("UTF-8");
    }

    @Test
    public void precacheDownloadsEverySegmentIntoTheDiskCache() throws Exception {
        new PrecacheLoader(Uri.parse(cdn.publish(STREAM, 3, 2)), true, null);
        assertTrue(CdnStreams.awaitCached(cache, STREAM, 3, 2));
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3 - i; j++) {
                String key = cache.getEntry(CdnStreams.segmentUrl(STREAM, i, j));
                assertTrue(new String(Files.readAllBytes(value(key, 0).toPath())).endsWith(" " + i + "." + j));
            }
        }
    }

    @Test
    public void aMapWithOneStreamIsIndexedButDownloadsNothing() throws Exception {
        new PrecacheLoader(Uri.parse(cdn.publish(STREAM, 3)), true, null);
        assertTrue(CdnStreams.await(() -> cache.getEntry(CdnStreams.segmentUrl(STREAM, 0, 2)) != null));
        Thread.sleep(200);
        assertEquals(0, new File(cache.getDirectoryPath()).list().length);
    }

    @Test
    public void cachedSegmentIsReadFromItsFileAndAnUncachedOneFromUpstream() throws Exception {
        new PrecacheLoader(Uri.parse(cdn.publish(STREAM, 2, 1)), true, null);
        assertTrue(CdnStreams.awaitCached(cache, STREAM, 2, 1));
        String cached = CdnStreams.segmentUrl(STREAM, 0, 0);
        // the CDN's copy changes: a read from the cache still gives what was downloaded
        cdn.write(cached, "changed upstream");
        cache.putEntry("https://videos.example/trailer.m4s", "trailerkey");
        cdn.write("https://videos.example/trailer.m4s", "trailer bytes");
        long hits = CacheStats.getInstance().getHits(), misses = CacheStats.getInstance().getMisses();

        CachingDataSource source = new CachingDataSource(RuntimeEnvironment.getApplication(), "test", null);
        assertTrue(read(source, cached).endsWith(" 0.0"));
        assertEquals(hits + 1, CacheStats.getInstance().getHits());
        assertEquals("trailer bytes", read(source, "https://videos.example/trailer.m4s"));
        assertEquals(misses + 1, CacheStats.getInstance().getMisses());
    }

    @Test
    public void entriesAreKeyedWithoutSchemeAndTheOpenCountOutlivesTheInstance() {
        Context context = RuntimeEnvironment.getApplication();
        int opened = cache.getOpenCount();
        assertTrue(cache.putEntry("https://videos.example/a.m4s", "first"));
        assertFalse(cache.putEntry("http://videos.example/a.m4s", "second"));
        assertEquals("first", cache.getEntry("videos.example/a.m4s"));
        assertEquals(opened + 1, cache.getOpenCount());

        cache.close();
        assertNull(CacheManager.getExistingInstance());
        cache = CacheManager.getInstance(context);
        assertEquals(opened + 1, cache.getOpenCount());
        assertNull(cache.getEntry("https://videos.example/a.m4s"));
    }

    @Test
    public void aFailedDownloadLeavesNoReadyEntry() throws Exception {
        new DownloadTask("https://sdk.media-cdn.example/segments/none.m4s", true, "none").run();
        assertFalse(value("none", 0).exists());
        assertFalse(cache.openEntry("none").isReady());
        assertNull(cache.getEntry("https://sdk.media-cdn.example/segments/none.m4s"));
    }
}
