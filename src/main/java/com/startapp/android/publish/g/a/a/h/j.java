package com.startapp.android.publish.g.a.a.h;

/**
 * The listener to a source's transfers, handed in by the player.
 */
public interface j {
}
