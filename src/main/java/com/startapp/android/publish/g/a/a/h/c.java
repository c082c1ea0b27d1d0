package com.startapp.android.publish.g.a.a.h;

import java.io.IOException;

/**
 * Holds {@link a}, one of the data-source errors that readers of a source declare.
 */
public final class c {

    private c() {
    }

    public static class a extends IOException {

        public a(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
