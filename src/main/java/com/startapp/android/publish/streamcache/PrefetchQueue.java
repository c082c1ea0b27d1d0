package com.startapp.android.publish.streamcache;

/**
 * Holds only the Entry type and no state.
 */
public class PrefetchQueue {

    /**
     * What a PrefetchJob reports back to, as its callback.
     */
    public interface Entry {
    }
}
