package com.startapp.android.publish.g.a.a.e;

import com.startapp.android.publish.g.a.a.h.c;
import com.startapp.android.publish.g.a.a.h.m;
import com.startapp.android.publish.g.a.a.h.n;

import java.io.EOFException;

/**
 * The input an extractor reads, handed in by the extractor's caller.
 */
public interface e {

    /**
     * Reads exactly length bytes into buffer at offset. Returns false when the input ends before
     * the first byte and allowEndOfInput is true; an end anywhere else throws EOFException.
     */
    boolean a(byte[] buffer, int offset, int length, boolean allowEndOfInput)
            throws c.a, com.startapp.android.publish.g.a.a.h.e.a, m.a, n.a, EOFException, InterruptedException;

    /**
     * Reads exactly length bytes into buffer at offset; an end of input throws EOFException.
     */
    void a(byte[] buffer, int offset, int length)
            throws c.a, com.startapp.android.publish.g.a.a.h.e.a, m.a, n.a, EOFException, InterruptedException;
}
