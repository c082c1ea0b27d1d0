/*
 * Checks three things about DiskCache: an entry is visible only after commit, it survives
 * reopening the same folder, and it is removed together with its files. It also checks that the
 * least recently used entry is evicted once the stored bytes pass the size limit. Each entry has
 * two values, the content at index 0 and a "RDY" marker at index 1.
 */
package com.startapp.android.publish.common.media.stream.prefetch.streamcache.disk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class DiskCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each entry written here costs its value's bytes plus 3 for the marker; commit publishes both
     * streams at once.
     */
    private static void put(DiskCache cache, String key, String value) throws IOException {
        DiskCache.CacheEditor editor = cache.edit(key);
        editor.newOutputStream(0).write(value.getBytes());
        editor.newOutputStream(1).write("RDY".getBytes());
        editor.commit();
    }

    @Test
    public void onlyACommittedEntryIsSeenAndCommitClosesItsStreams() throws IOException {
        DiskCache cache = DiskCache.open(folder.getRoot(), 1, 2, 1000);
        DiskCache.CacheEditor editor = cache.edit("seg");
        OutputStream content = editor.newOutputStream(0);
        content.write("abc".getBytes());
        editor.newOutputStream(1).write("RDY".getBytes());
        assertNull(cache.get("seg"));

        editor.commit();
        assertEquals("abc", cache.get("seg").getString(0));
        assertEquals("RDY", cache.get("seg").getString(1));
        // Value 0 of key "seg" is stored as the file "seg0", which holds the 3 bytes of "abc".
        assertEquals(3, new File(folder.getRoot(), "seg0").length());
        // Commit has closed the stream handed out before it, so a late write fails.
        assertThrows(IOException.class, () -> content.write(1));

        // A second cache opened on the same folder still finds the committed entry.
        assertNotNull(DiskCache.open(folder.getRoot(), 1, 2, 1000).get("seg"));
        cache.remove("seg");
        assertNull(cache.get("seg"));
        assertFalse(new File(folder.getRoot(), "seg0").exists());
    }

    @Test
    public void pastTheSizeLimitTheLeastRecentlyUsedEntryGoes() throws IOException {
        // The limit is 20 and each entry takes 7 bytes ("1234" plus "RDY"). Entries a and b make
        // 14, and c brings the total to 21, so one entry must go. Reading a after b was written
        // leaves b as the least recently used, so b is evicted and its file deleted.
        DiskCache cache = DiskCache.open(folder.getRoot(), 1, 2, 20);
        put(cache, "a", "1234");
        put(cache, "b", "1234");
        cache.get("a");
        put(cache, "c", "1234");
        assertNull(cache.get("b"));
        assertFalse(new File(folder.getRoot(), "b0").exists());
        assertNotNull(cache.get("a"));
        assertNotNull(cache.get("c"));
    }
}
