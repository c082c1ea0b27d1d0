package com.startapp.android.publish.streamrail.manifest;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.startapp.android.publish.g.a.a.h.h;
import com.startapp.android.publish.g.a.a.h.j;
import com.startapp.android.publish.g.a.a.h.l;
import com.startapp.android.publish.g.a.a.h.m;
import com.startapp.android.publish.g.a.a.h.n;
import com.startapp.android.publish.streamcache.CacheManager;
import com.startapp.android.publish.g.a.a.stats.CacheStats;

import java.io.File;

/**
 * Reads from the cached file when CacheManager has an entry and the file exists, otherwise from
 * upstream; later reads follow the choice made when opened.
 */
public final class CachingDataSource implements com.startapp.android.publish.g.a.a.h.f {

    private String cacheKey;
    private l upstream;
    private m fileSource;

    private int source = -1;

    public CachingDataSource(Context context, String userAgent, j transferListener) {
        upstream = new l(context, transferListener, userAgent);
        fileSource = new m();

    }

    @Override
    public long a(h dataSpec) throws com.startapp.android.publish.g.a.a.h.c.a,
            com.startapp.android.publish.g.a.a.h.e.a, m.a, n.a {

        String original = dataSpec.a.toString();
        cacheKey = CacheManager.getExistingInstance().getEntry(original);

        File file = null;

        if (!TextUtils.isEmpty(cacheKey)) {
            // The cache file name is the key followed by the digit 0.
            String path = CacheManager.getExistingInstance().getDirectoryPath() + File.separator + cacheKey + 0;
            file = new File(path);
            // Records a hit with the file size, or a miss with the requested length dataSpec.d.
            CacheStats.getInstance().record(cacheKey, file.exists(), file.exists() ? file.length() : dataSpec.d);
        }
        if (file != null && file.exists()) {

            fileSource.a(file.getAbsolutePath());
            // Keeps the request's other fields but points it at the local file path.
            h newSpec = new h(Uri.parse(file.getAbsolutePath()), dataSpec.b_3,
                    dataSpec.d, dataSpec.e, dataSpec.f);
            source = 1;
            return fileSource.a(newSpec);

        } else {
            source = 0;

            upstream.a = dataSpec.d;
            return upstream.a(dataSpec);
        }
    }

    @Override
    public void a() throws com.startapp.android.publish.g.a.a.h.c.a, com.startapp.android.publish.g.a.a.h.e.a,
            m.a, n.a {
        // Before any open, source is -1, so closing goes to fileSource.
        if (source == 0)
            upstream.a();
        else fileSource.a();
    }

    @Override
    public int a(byte[] buffer, int offset, int readLength) throws com.startapp.android.publish.g.a.a.h.c.a,
            com.startapp.android.publish.g.a.a.h.e.a, m.a, n.a {

        if (source == 0) {
            return upstream.a(buffer, offset, readLength);
        } else {
            return fileSource.a(buffer, offset, readLength);
        }
    }

}
