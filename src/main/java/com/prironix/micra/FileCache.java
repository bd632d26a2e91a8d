package com.prironix.micra;

import android.content.Context;

import java.io.File;

/**
 * Keeps downloaded images as files, one per URL, in the app's cache folder FILE_CACHE.
 */
public class FileCache {

    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), CommonUtilities.FILE_CACHE);
        cacheDir.mkdirs();
    }

    public File getFile(String url) {
        // The file name is the URL's String.hashCode in decimal and may be negative. The same URL
        // always maps to the same file.
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
