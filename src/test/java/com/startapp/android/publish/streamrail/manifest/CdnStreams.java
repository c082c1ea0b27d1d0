package com.startapp.android.publish.streamrail.manifest;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.startapp.android.publish.streamcache.CacheManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.cdn.CdnServer;

/**
 * The CDN stand-in over a fresh folder and the app's CacheManager, for one test (as a rule) or
 * one run of the example; streams are laid out in the folder at the URLs the code asks for them.
 */
public final class CdnStreams extends ExternalResource {

    public File root;
    public CdnServer server;
    public CacheManager cache;

    @Override
    public void before() throws IOException {
        // Each test gets a fresh folder, so no stream published by an earlier test is served.
        root = Files.createTempDirectory("cdn").toFile();
        server = CdnServer.start(root);
        // The instance is shared across the app; after() closes it so the next test's getInstance
        // opens a new one.
        cache = CacheManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Override
    public void after() {
        cache.close();
        server.stop();
    }

    /**
     * Serves the stream's DASH manifest and its resource map, whose stream i has counts[i]
     * segments; segment j of stream i holds "name i.j". Returns the resource map's URL.
     */
    public String publish(String streamUrl, int... counts) throws IOException {
        String manifest = UrlUtils.buildManifestUrl(Uri.parse(streamUrl));
        String info = UrlUtils.buildInfoUrl(manifest);
        // For stream i segment j, the content is "<name> i.j" and the cache path is
        // "<name>s<i>g<j>", e.g. "<name>s0g1" for stream 0 segment 1.
        String name = UrlUtils.hashUrl(streamUrl).toLowerCase().substring(0, 12);
        write(manifest, "<MPD/>");
        StringBuilder json = new StringBuilder("{\"streams\": [");
        for (int i = 0; i < counts.length; i++) {
            json.append(i > 0 ? ", " : "").append("{\"segments\": [");
            for (int j = 0; j < counts[i]; j++) {
                String url = segmentUrl(streamUrl, i, j);
                write(url, name + " " + i + "." + j);
                // Each segment adds {"url": ..., "paths": [...], "cacheable": true}; counts (1)
                // give {"streams": [{"segments": [{...0/0.m4s...}]}]}.
                json.append(j > 0 ? ", " : "").append("{\"url\": \"").append(url).append("\", \"paths\": [\"")
                        .append(name).append('s').append(i).append('g').append(j).append("\"], \"cacheable\": true}");
            }
            json.append("]}");
        }
        write(info, json.append("]}").toString());
        return info;
    }

    public static String segmentUrl(String streamUrl, int stream, int segment) {
        return "https://sdk.media-cdn.example/segments/" + UrlUtils.hashUrl(streamUrl).toLowerCase()
                + "/" + stream + "/" + segment + ".m4s";
    }

    public void write(String url, String body) throws IOException {
        // Only the URL's path is used, so every host maps into the same folder tree.
        File file = new File(root, Uri.parse(url).getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens url through source and reads it to its end. */
    public static String read(CachingDataSource source, String url) throws IOException {
        return read(source, url, 0, -1);
    }

    /** Opens length bytes of url (-1 for all) from position through source and reads them. */
    public static String read(CachingDataSource source, String url, long position, long length) throws IOException {
        // Position and length go straight into the DataSpec; -1 is C.LENGTH_UNSET, which reads to
        // the end.
        source.open(new DataSpec(Uri.parse(url), position, length, null, 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 3-byte buffer forces many reads per segment, so reads that straddle buffer ends are
        // exercised.
        byte[] buffer = new byte[3];
        for (int read; (read = source.read(buffer, 0, buffer.length)) != -1; ) {
            out.write(buffer, 0, read);
        }
        source.close();
        return out.toString("UTF-8");
    }

    /** Whether the cache holds url's segment with its ready marker. */
    public static boolean cached(CacheManager cache, String url) {
        // The key is null for a URL the cache has not indexed.
        String key = cache.getEntry(url);
        try {
            // The marker file is value 1 (key + "1"). Content with an empty marker counts as not
            // cached, and a missing file makes the read throw, which also gives false.
            return key != null && "RDY".equals(new String(Files.readAllBytes(new File(cache.getDirectoryPath(), key + 1).toPath())));
        } catch (IOException e) {
            return false;
        }
    }

    /** Waits until every segment of the stream, published with these counts, is cached. */
    public static boolean awaitCached(CacheManager cache, String streamUrl, int... counts) throws InterruptedException {
        return await(() -> {
            for (int i = 0; i < counts.length; i++) {
                for (int j = 0; j < counts[i]; j++) {
                    if (!cached(cache, segmentUrl(streamUrl, i, j))) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    /** Idles the main looper until done holds, for at most ten seconds. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms, about ten seconds. The final check after the loop still counts a
        // success that came on the last round.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }
}
