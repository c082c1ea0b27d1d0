package com.startapp.android.publish.common.media.stream.util;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /**
     * The folder of that name in the app's cache directory, made if missing.
     */
    public static File getCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // mkdirs returns false also when the folder already exists, so its result is not read as
        // failure.
        dir.mkdirs();
        return dir;
    }
}
