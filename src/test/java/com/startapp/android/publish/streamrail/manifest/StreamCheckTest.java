/*
 * Checks how StreamLoader resolves a URI for a player, and how PrefetchJob precaches a stream or
 * reports a missing one, against the CdnStreams server. A remote stream whose resource map gives
 * every stream the same segment count resolves to its DASH manifest. Unequal counts or a missing
 * map give back the original URI as non-DASH. A missing file is asked for first with a plain HEAD
 * and then with a numeric query, and the lasting miss is posted to the server as one JSON report.
 */
package com.startapp.android.publish.streamrail.manifest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.startapp.android.publish.streamcache.PrefetchJob;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class StreamCheckTest {

    @Rule
    public CdnStreams cdn = new CdnStreams();

    /**
     * Slot 0 holds the ready Uri as a string and slot 1 the DASH flag from the last
     * onManifestReady call.
     */
    private final Object[] answer = new Object[2];

    /** The test's one loader, kept as a player keeps it. */
    private final StreamLoader loader = new StreamLoader() {
        @Override
        public void onManifestReady(Uri ready, boolean isDash) {
            // Sets the flag before the Uri, because load stops waiting as soon as slot 0 is
            // non-null.
            answer[1] = isDash;
            answer[0] = ready.toString();
        }
    };

    /** What the loader hands its player for uri: the Uri to play and whether it is DASH. */
    private Object[] load(String uri) throws InterruptedException {
        // Clears slot 0 so the wait cannot end on the previous answer; the clone keeps the result
        // fixed when later loads change the array.
        answer[0] = null;
        loader.load(Uri.parse(uri));
        assertTrue(CdnStreams.await(() -> answer[0] != null));
        return answer.clone();
    }

    /** Asserts that the stand-in got the plain HEAD for url, then the time-stamped one. */
    private void assertRetriedWithATimestamp(String url) {
        String path = Uri.parse(url).getPath();
        // The request log holds entries such as "HEAD /path", and for the retry "HEAD /path?"
        // followed by digits.
        assertTrue(cdn.server.requests().contains("HEAD " + path));
        assertTrue(cdn.server.requests().stream().anyMatch(r -> r.matches("HEAD " + path + "\\?\\d+")));
    }

    private JsonObject onlyReport() {
        // Exactly one report must have been posted; it is parsed as a JSON object.
        assertEquals(1, cdn.server.reports().size());
        return JsonParser.parseString(cdn.server.reports().get(0)).getAsJsonObject();
    }

    @Test
    public void loadResolvesMpdFileAndCheckedRemoteUris() throws Exception {
        // An .mpd URL comes back as given and marked DASH; a file URI comes back as given and
        // marked not DASH.
        assertArrayEquals(new Object[]{"https://videos.example/a.mpd", true}, load("https://videos.example/a.mpd"));
        assertArrayEquals(new Object[]{"file:///sdcard/a.mp4", false}, load("file:///sdcard/a.mp4"));
        String stream = "https://videos.example/equal.mp4";
        // Maps with equal counts, 2 and 2 or 3 and 3, resolve to the manifest URL built from the
        // stream URL.
        cdn.publish(stream, 2, 2);
        assertArrayEquals(new Object[]{UrlUtils.buildManifestUrl(Uri.parse(stream)), true}, load(stream));
        String next = "https://videos.example/next.mp4";
        cdn.publish(next, 3, 3);
        assertArrayEquals(new Object[]{UrlUtils.buildManifestUrl(Uri.parse(next)), true}, load(next));
    }

    @Test
    public void unequalSegmentCountsGiveTheOriginalUnreported() throws Exception {
        String stream = "https://videos.example/unequal.mp4";
        cdn.publish(stream, 2, 3);
        // Counts 2 and 3 differ, so the original URL comes back as non-DASH and nothing is
        // reported.
        assertArrayEquals(new Object[]{stream, false}, load(stream));
        assertTrue(cdn.server.reports().isEmpty());
    }

    @Test
    public void anUnservedMapIsRetriedWithATimestampThenReported() throws Exception {
        String stream = "https://videos.example/missing.mp4";
        // Nothing is published, so the resource map's URL is retried with a timestamp. The failure
        // is then reported with the format, the source and the lowercase hash of the manifest URL.
        assertArrayEquals(new Object[]{stream, false}, load(stream));
        String manifest = UrlUtils.buildManifestUrl(Uri.parse(stream));
        assertRetriedWithATimestamp(UrlUtils.buildInfoUrl(manifest));
        JsonObject report = onlyReport();
        assertEquals("dash", report.get("format").getAsString());
        assertEquals(stream, report.get("source").getAsString());
        assertEquals(UrlUtils.hashUrl(manifest).toLowerCase(), report.get("manifestHash").getAsString());
    }

    @Test
    public void prefetchJobPrecachesAServedStream() throws Exception {
        String stream = "https://videos.example/served.mp4";
        cdn.publish(stream, 2, 2);
        // run is called on the test thread; the segments are then waited for rather than checked
        // at once.
        new PrefetchJob(stream).run();
        assertTrue(CdnStreams.awaitCached(cdn.cache, stream, 2, 2));
        assertTrue(cdn.server.reports().isEmpty());
    }

    @Test
    public void prefetchJobOfAMissingStreamRetriesThenReportsAndEndsIdle() throws Exception {
        String stream = "https://videos.example/gone.mp4";
        // Runs the job on its own thread, so the name the job gives that thread can be checked
        // after join.
        Thread worker = new Thread(new PrefetchJob(stream));
        worker.start();
        worker.join();
        assertEquals("Blockbuster-Idle", worker.getName());
        String manifest = UrlUtils.buildManifestUrl(Uri.parse(stream));
        // For a missing stream, the manifest URL itself gets the timestamped retry, not the map,
        // and the report names the stream as its task.
        assertRetriedWithATimestamp(manifest);
        JsonObject report = onlyReport();
        assertEquals(stream, report.get("task").getAsString());
        assertEquals(UrlUtils.hashUrl(manifest).toLowerCase(), report.get("manifestHash").getAsString());
    }
}
