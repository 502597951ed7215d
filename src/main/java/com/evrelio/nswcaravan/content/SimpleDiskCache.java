package com.evrelio.nswcaravan.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.FlipbookUtils;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk LRU cache of image bytes, on DiskLruCache. Keys (whole image URLs) are stored under their
 * md5 hex, since DiskLruCache only accepts short lowercase keys.
 */
public class SimpleDiskCache {

    private static final int VALUE_IDX = 0;

    private final DiskLruCache diskLruCache;

    private SimpleDiskCache(File dir, int appVersion, long maxSize) throws IOException {
        diskLruCache = DiskLruCache.open(dir, appVersion, 1, maxSize);
    }

    public static synchronized SimpleDiskCache open(File dir, int appVersion, long maxSize) throws IOException {
        return new SimpleDiskCache(dir, appVersion, maxSize);
    }

    /**
     * Returns null when the key is not cached or its bytes do not decode.
     */
    public BitmapEntry getBitmap(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = diskLruCache.get(FlipbookUtils.md5(key));
        if (snapshot == null) {
            return null;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(snapshot.getInputStream(VALUE_IDX));
            return bitmap != null ? new BitmapEntry(bitmap) : null;
        } finally {
            snapshot.close();
        }
    }

    /**
     * Copies the stream into the cache entry. The stream is not closed. Does nothing if the entry
     * is being written by another caller.
     */
    public void put(String key, InputStream in) throws IOException {
        DiskLruCache.Editor editor = diskLruCache.edit(FlipbookUtils.md5(key));
        if (editor == null) {
            return;
        }
        try {
            OutputStream out = new BufferedOutputStream(editor.newOutputStream(VALUE_IDX));
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            editor.commit();
        } finally {
            editor.abortUnlessCommitted();
        }
    }

    public static class BitmapEntry {
        private final Bitmap bitmap;

        public BitmapEntry(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
