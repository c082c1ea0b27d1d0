package com.startapp.android.publish.g.a.a.h;

import java.io.IOException;

/**
 * A source of data: open a request, read from it, close it.
 */
public interface f {

    /**
     * Opens the request and returns the number of bytes it can read, or -1 when unknown.
     */
    long a(h dataSpec) throws IOException;

    /**
     * Reads up to readLength bytes into buffer at offset; -1 at the end.
     */
    int a(byte[] buffer, int offset, int readLength) throws IOException;

    void a() throws IOException;
}
