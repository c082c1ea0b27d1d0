package com.startapp.android.publish.g.a.a.h;

import android.net.Uri;

/**
 * A request to a data source: the Uri {@link #a}, the position {@link #b_3} to read from, the
 * length {@link #d} to read (-1 for all), the key {@link #e} and the flags {@link #f}.
 */
public final class h {

    public final Uri a;
    public final long b_3;
    public final long d;
    public final String e;
    public final int f;

    public h(Uri uri, long position, long length, String key, int flags) {
        this.a = uri;
        this.b_3 = position;
        this.d = length;
        this.e = key;
        this.f = flags;
    }
}
