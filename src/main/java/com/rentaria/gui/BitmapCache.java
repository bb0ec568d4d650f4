/*
 * Keeps one reusable Bitmap and reallocates it only when the requested width, height or config
 * differs from the current one. An out-parameter tells the caller whether the previous contents
 * can be reused. invalidate() marks the contents stale until the next getBitmap call.
 */
package com.rentaria.gui;

import android.graphics.Bitmap;

public class BitmapCache {

    public class MutableBoolean {
        public boolean value;
    }

    private boolean invalidated = false;
    private Bitmap bitmap = null;

    public Bitmap getBitmap(int width, int height, Bitmap.Config config, MutableBoolean isCached) {
        boolean recreated = recreateBitmapIfRequired(width, height, config);
        // Reports false after a reallocation or an invalidate. Clearing the flag means one
        // invalidate affects exactly one getBitmap call.
        isCached.value = !recreated && !invalidated;
        invalidated = false;
        return bitmap;
    }

    public void invalidate() {
        invalidated = true;
    }

    private boolean recreateBitmapIfRequired(int width, int height, Bitmap.Config config) {
        boolean needRecreate = bitmap == null || bitmap.getWidth() != width
                || bitmap.getHeight() != height || bitmap.getConfig() != config;
        if (needRecreate) {
            bitmap = Bitmap.createBitmap(width, height, config);
        }
        return needRecreate;
    }
}
