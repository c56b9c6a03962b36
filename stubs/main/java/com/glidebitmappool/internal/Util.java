/*
 * Stand-in for GlideBitmapPool's helper class (com.glidebitmappool.internal.Util), which no
 * registry here serves. Only the member graphics/BitmapPool.kt calls.
 */
package com.glidebitmappool.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class Util {
    private Util() {
    }

    /**
     * Whether a decode with these options fits into the candidate's memory, as inBitmap needs.
     */
    public static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options options) {
        if (candidate == null || !candidate.isMutable() || options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        // Each side is rounded up here and inPreferredConfig is preferred, whereas the library
        // divides down and uses the candidate's config.
        int sample = Math.max(1, options.inSampleSize);
        long width = (options.outWidth + sample - 1) / sample;
        long height = (options.outHeight + sample - 1) / sample;
        Bitmap.Config config = options.inPreferredConfig != null ? options.inPreferredConfig : candidate.getConfig();
        int bytesPerPixel = config == Bitmap.Config.ALPHA_8 ? 1
                : config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444 ? 2
                : config == Bitmap.Config.RGBA_F16 ? 8 : 4;
        return width * height * bytesPerPixel <= candidate.getAllocationByteCount();
    }
}
