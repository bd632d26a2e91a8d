/*
 * Each DisplayImage call starts its own thread, which gets the bitmap through getBitmap and, if
 * one comes back, posts setImageBitmap to the main looper because views are only touched there.
 * getBitmap reuses the cache file named for the URL, or first copies the download into it, so
 * later calls for the same URL skip the network.
 */
package com.prironix.micra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads an image off the main thread, from the FileCache when present, else from the server into
 * the cache, and sets it on the view on the main thread.
 */
public class ImageLoader {

    private final FileCache fileCache;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        new Thread(new Runnable() {
            public void run() {
                final Bitmap bitmap = getBitmap(url);
                if (bitmap != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    private Bitmap getBitmap(String url) {
        File f = fileCache.getFile(url);
        if (!f.exists()) {
            try {
                InputStream is = new URL(url).openStream();
                OutputStream os = new FileOutputStream(f);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
                os.close();
                is.close();
            } catch (IOException e) {
                Log.w("ImageLoader", url + ": " + e);
                // A failed download removes the partly written file, so the next call downloads
                // again instead of decoding a cut-off image.
                f.delete();
                return null;
            }
        }
        // An undecodable file gives null, and then the view is left as it was.
        return BitmapFactory.decodeFile(f.getPath());
    }
}
