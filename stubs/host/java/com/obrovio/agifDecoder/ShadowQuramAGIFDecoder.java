// Host stand-in for the native GIF library behind QuramAGIFDecoder (see the class comment below).
package com.obrovio.agifDecoder;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native library behind QuramAGIFDecoder (the vendor's device library, served by
 * no registry), as a Robolectric shadow of its native methods and of the loadLibrary in its static
 * initializer. The decoding is handed on to Glide's gifdecoder: a handle names one
 * StandardGifDecoder; decodeFrame moves to the next frame and copies it into the given bitmap;
 * getDelay is that frame's delay. A source that can't be read leaves the handle at 0, whose calls
 * answer 0.
 */
@Implements(QuramAGIFDecoder.class)
public class ShadowQuramAGIFDecoder {
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, StandardGifDecoder> sDecoders = new ConcurrentHashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void nativeInitHandle(QuramAGIFDecoder decoder, String path) {
        try {
            byte[] data = Files.readAllBytes(Paths.get(path));
            nativeInitByteArrayHandle(decoder, data, data.length);
        } catch (IOException | RuntimeException e) {
            decoder.mHandle = 0;
        }
    }

    @Implementation
    protected void nativeInitByteArrayHandle(QuramAGIFDecoder decoder, byte[] data, int length) {
        StandardGifDecoder gif = new StandardGifDecoder(new Provider());
        int status;
        try {
            status = gif.read(Arrays.copyOf(data, length));
        } catch (RuntimeException e) {
            // cut-off data can throw inside the parser; it leaves the handle at 0
            return;
        }
        if ((status == GifDecoder.STATUS_OK || status == GifDecoder.STATUS_PARTIAL_DECODE) && gif.getFrameCount() > 0) {
            long handle = sNextHandle.getAndIncrement();
            sDecoders.put(handle, gif);
            decoder.mHandle = handle;
        }
    }

    @Implementation
    protected int nativeDecodeFrame(long handle, Bitmap bitmap) {
        StandardGifDecoder gif = sDecoders.get(handle);
        if (gif == null) {
            return 0;
        }
        Bitmap frame;
        synchronized (gif) {
            gif.advance();
            frame = gif.getNextFrame();
        }
        if (frame == null) {
            return 0;
        }
        int width = Math.min(frame.getWidth(), bitmap.getWidth());
        int height = Math.min(frame.getHeight(), bitmap.getHeight());
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        frame.recycle();
        return 1;
    }

    @Implementation
    protected boolean nativeFinish(long handle) {
        StandardGifDecoder gif = sDecoders.remove(handle);
        if (gif != null) {
            gif.clear();
        }
        return gif != null;
    }

    @Implementation
    protected int nativeGetDelay(long handle) {
        StandardGifDecoder gif = sDecoders.get(handle);
        return gif != null ? gif.getNextDelay() : 0;
    }

    @Implementation
    protected int nativeGetHeight(long handle) {
        StandardGifDecoder gif = sDecoders.get(handle);
        return gif != null ? gif.getHeight() : 0;
    }

    @Implementation
    protected int nativeGetNumOfFrame(long handle) {
        StandardGifDecoder gif = sDecoders.get(handle);
        return gif != null ? gif.getFrameCount() : 0;
    }

    @Implementation
    protected int nativeGetWidth(long handle) {
        StandardGifDecoder gif = sDecoders.get(handle);
        return gif != null ? gif.getWidth() : 0;
    }

    private static class Provider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            bitmap.recycle();
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
