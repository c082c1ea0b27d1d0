package com.startapp.android.publish.g.a.a.h;

import java.io.IOException;

/**
 * Holds {@link a}, the error of a source read over HTTP.
 */
public final class n {

    private n() {
    }

    public static class a extends IOException {

        public a(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
