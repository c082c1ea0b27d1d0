package com.startapp.android.publish.common.media.stream.prefetch.streamcache.disk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache of entries on disk, each with valueCount values: value i of key K is the file K + i in
 * the directory. An editor writes the values to K + i + ".tmp" files; commit closes them and
 * renames them into place, so only a committed entry has its value files. Past maxSize bytes the
 * least recently used entries are removed.
 */
public final class DiskCache {

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    /** Committed entries by key, least recently used first, with their size in bytes. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, 0.75f, true);
    /**
     * The sum of the sizes in entries. Every put and remove on entries adjusts it by the same
     * amount.
     */
    private long size;

    private DiskCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory, taking the entries committed there before, oldest first.
     */
    public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        // An existing directory is used as is; otherwise it must be creatable.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskCache cache = new DiskCache(directory, valueCount, maxSize);
        File[] files = directory.listFiles();
        // Oldest modified first, so they enter the access-ordered map as least recently used, and
        // trimming drops them first.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            String name = file.getName();
            // Each entry is found through its value 0 file. .tmp files never end in 0, so pending
            // writes are not taken.
            if (name.endsWith("0")) {
                String key = name.substring(0, name.length() - 1);
                long entrySize = cache.committedSize(key);
                // A key with any value missing is left out, but its files stay on disk.
                if (entrySize >= 0) {
                    cache.entries.put(key, entrySize);
                    cache.size += entrySize;
                }
            }
        }
        // The directory may hold more than maxSize, for example when a smaller maxSize is passed.
        // The oldest entries go.
        cache.trimToSize();
        return cache;
    }

    private File valueFile(String key, int index) {
        return new File(directory, key + index);
    }

    /** The size of the entry's values, or -1 when one of them is missing. */
    private long committedSize(String key) {
        long total = 0;
        for (int i = 0; i < valueCount; i++) {
            File file = valueFile(key, i);
            if (!file.isFile()) {
                return -1;
            }
            total += file.length();
        }
        return total;
    }

    /**
     * A snapshot of the committed entry, or null when there is none.
     */
    public synchronized CacheSnapshot get(String key) {
        // entries.get also marks the key as most recently used, since the map is in access order.
        if (entries.get(key) == null) {
            return null;
        }
        // The snapshot holds only the key and opens files when asked. A later commit or remove
        // changes what it reads, or makes it throw.
        return new CacheSnapshot(key);
    }

    /**
     * The editor only names the key. Nothing is written until it opens streams.
     */
    public synchronized CacheEditor edit(String key) {
        return new CacheEditor(key);
    }

    public synchronized boolean remove(String key) {
        // The value files are deleted even when the key was not in the map. The result says only
        // whether it was.
        Long entrySize = entries.remove(key);
        if (entrySize != null) {
            size -= entrySize;
        }
        for (int i = 0; i < valueCount; i++) {
            valueFile(key, i).delete();
        }
        return entrySize != null;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Only the bookkeeping is dropped. The files stay, and a later open takes them back.
     */
    public synchronized void close() {
        entries.clear();
        size = 0;
    }

    private synchronized void commit(String key) throws IOException {
        // Taken out first so its size is not counted twice. If a value fails below, the key stays
        // out of entries and size.
        Long old = entries.remove(key);
        if (old != null) {
            size -= old;
        }
        long entrySize = 0;
        for (int i = 0; i < valueCount; i++) {
            // Every value from 0 to valueCount - 1 must have been written. An editor that opened
            // fewer streams fails here.
            File dirty = new File(directory, key + i + ".tmp");
            File clean = valueFile(key, i);
            // renameTo may fail onto an existing file, so the old value is deleted first.
            if (!dirty.isFile() || (clean.exists() && !clean.delete()) || !dirty.renameTo(clean)) {
                throw new IOException("value " + i + " of " + key + " was not written");
            }
            entrySize += clean.length();
        }
        // The put places the key last, as most recently used, so it is trimmed last.
        entries.put(key, entrySize);
        size += entrySize;
        trimToSize();
    }

    /**
     * Callers hold the lock, or the cache is not yet shared. It drops from the head until size <=
     * maxSize. With maxSize 100, A 60 and B 30, committing C 50 gives 140; removing A leaves 80.
     * An entry larger than maxSize is removed by its own commit.
     */
    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> eldest = entries.entrySet().iterator();
        while (size > maxSize && eldest.hasNext()) {
            Map.Entry<String, Long> entry = eldest.next();
            size -= entry.getValue();
            eldest.remove();
            for (int i = 0; i < valueCount; i++) {
                valueFile(entry.getKey(), i).delete();
            }
        }
    }

    public final class CacheSnapshot {

        private final String key;

        private CacheSnapshot(String key) {
            this.key = key;
        }

        /**
         * Opened at call time. A removed entry throws FileNotFoundException.
         */
        public InputStream getInputStream(int index) throws FileNotFoundException {
            return new FileInputStream(valueFile(key, index));
        }

        public String getString(int index) throws IOException {
            InputStream in = getInputStream(index);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Reads to the end in 4 KB chunks and then decodes as UTF-8. The stream is closed
                // even when reading fails.
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    bytes.write(chunk, 0, read);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }

    public final class CacheEditor {

        private final String key;
        /**
         * Every stream opened, so commit closes each before its file is renamed.
         */
        private final List<OutputStream> streams = new ArrayList<OutputStream>();

        private CacheEditor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws FileNotFoundException {
            // Writes the .tmp file, never the value, so readers see the old value until commit.
            OutputStream out = new FileOutputStream(new File(directory, key + index + ".tmp"));
            streams.add(out);
            return out;
        }

        /**
         * Closes the streams written to, then makes the values the entry's.
         */
        public void commit() throws IOException {
            // Closed first so each file is complete before the rename. A second commit without new
            // streams finds no .tmp files and throws.
            for (OutputStream out : streams) {
                out.close();
            }
            streams.clear();
            DiskCache.this.commit(key);
        }
    }
}
