/*
 * Serves media bytes to the player either from a locally cached file or over HTTP. open looks up
 * the request URI in CacheManager. If the entry maps to an existing file in the cache directory,
 * open reads that file; otherwise it opens the HTTP source with the unchanged request. The choice
 * is kept in the source field, and getUri, read and close forward to whichever source open picked,
 * so open must run first. The transfer listener is attached to both sources.
 */
package com.startapp.android.publish.streamrail.manifest;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.startapp.android.publish.streamcache.CacheManager;
import com.startapp.android.publish.g.a.a.stats.CacheStats;

import java.io.File;

public final class CachingDataSource implements DataSource {

    private String cacheKey;
    private DefaultHttpDataSource upstream;
    private FileDataSource fileSource;

    /**
     * -1 before open, 0 for HTTP and 1 for the cached file; any value other than 0, including -1,
     * routes calls to the file source.
     */
    private int source = -1;

    public CachingDataSource(Context context, String userAgent, TransferListener transferListener) {
        upstream = new DefaultHttpDataSource(userAgent);
        fileSource = new FileDataSource();

    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
        fileSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {

        String original = dataSpec.uri.toString();
        cacheKey = CacheManager.getExistingInstance().getEntry(original);

        // file stays null when CacheManager has no entry for the URI, which sends the request to
        // HTTP.
        File file = null;

        if (!TextUtils.isEmpty(cacheKey)) {
            // The file name is the cache key followed by the digit 0, so key abc maps to abc0
            // inside the cache directory.
            String path = CacheManager.getExistingInstance().getDirectoryPath() + File.separator + cacheKey + 0;
            file = new File(path);
            // Records a hit with the file size, or a miss with the requested length.
            CacheStats.getInstance().record(cacheKey, file.exists(), file.exists() ? file.length() : dataSpec.length);
        }
        if (file != null && file.exists()) {

            // Position, length, key and flags are copied, so a ranged request reads the same byte
            // range from the file as it would over HTTP.
            DataSpec newSpec = new DataSpec(Uri.parse(file.getAbsolutePath()), dataSpec.position,
                    dataSpec.length, dataSpec.key, dataSpec.flags);
            source = 1;
            return fileSource.open(newSpec);

        } else {
            source = 0;

            return upstream.open(dataSpec);
        }
    }

    @Override
    public Uri getUri() {
        if (source == 0)
            return upstream.getUri();
        else return fileSource.getUri();
    }

    @Override
    public void close() throws AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException,
            FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {
        if (source == 0)
            upstream.close();
        else fileSource.close();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws AssetDataSource.AssetDataSourceException,
            ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {

        if (source == 0) {
            return upstream.read(buffer, offset, readLength);
        } else {
            return fileSource.read(buffer, offset, readLength);
        }
    }

}
