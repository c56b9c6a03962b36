/*
 * Decodes multi-frame image data through native methods. Either constructor passes this object and
 * the source, a file path or the bytes read from a stream, to a native init call. Java code here
 * sets mHandle only to 0, before init. The getters, decodeFrame and finish all hand mHandle to
 * native code.
 */
package com.obrovio.agifDecoder;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class QuramAGIFDecoder {
    protected long mHandle;

    protected native int nativeDecodeFrame(long handle, Bitmap bitmap);

    protected native boolean nativeFinish(long handle);

    protected native int nativeGetDelay(long handle);

    protected native int nativeGetHeight(long handle);

    protected native int nativeGetNumOfFrame(long handle);

    protected native int nativeGetWidth(long handle);

    protected native void nativeInitByteArrayHandle(QuramAGIFDecoder decoder, byte[] data, int length);

    protected native void nativeInitHandle(QuramAGIFDecoder decoder, String path);

    static {
        // Runs once when the class loads, so the native library is loaded before any constructor
        // reaches an init method.
        loadLib();
    }

    public static void loadLib() {
        try {
            // The library name depends on the release: one name is loaded above O_MR1 and the
            // other below it. A load failure is only logged, so the class still loads.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                System.loadLibrary("agifencoder.quram");
            } else {
                System.loadLibrary("quramagifencoder");
            }
        } catch (Exception | UnsatisfiedLinkError exception) {
            Log.e("PEDIT_QuramAGIFEncoder", "Load library fail : " + exception.toString());
        }
    }

    public QuramAGIFDecoder(String path) {
        this.mHandle = 0;
        // A null path skips native init and leaves the handle at 0.
        if (path != null) {
            nativeInitHandle(this, path);
        }
    }

    public QuramAGIFDecoder(InputStream stream) {
        byte[] inputData = null;
        this.mHandle = 0;
        if (stream == null) {
            Log.e("PEDIT_QuramAGIFEncoder", "inputstream is null");
            return;
        }
        int readSize = 0;
        try {
            // available() gives the size of the first read; the stream is read on to its end.
            readSize = stream.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When the size is 0, or available() threw, the handle stays 0 and only a log is written.
        // A failed read leaves the handle at 0 as well.
        if (readSize > 0) {
            inputData = new byte[readSize];
            ByteArrayOutputStream data = new ByteArrayOutputStream(readSize);
            try {
                // Each read fills at most readSize bytes, and the output stream grows as needed.
                // For example, with available() at 4096 and 10000 bytes in the stream, reads could
                // return 4096, 4096 and 1808 before -1, and toByteArray then gives all 10000
                // bytes. The constructor does not close the stream.
                for (int count; (count = stream.read(inputData)) != -1; ) {
                    data.write(inputData, 0, count);
                }
                inputData = data.toByteArray();
            } catch (IOException e) {
                inputData = null;
                e.printStackTrace();
            }
            if (inputData != null) {
                nativeInitByteArrayHandle(this, inputData, inputData.length);
            }
            return;
        }
        Log.e("PEDIT_QuramAGIFEncoder", "inpustream open fail");
    }

    public int getDelay() {
        return nativeGetDelay(this.mHandle);
    }

    public int getNumOfFrame() {
        return nativeGetNumOfFrame(this.mHandle);
    }

    public int getWidth() {
        return nativeGetWidth(this.mHandle);
    }

    public int getHeight() {
        return nativeGetHeight(this.mHandle);
    }

    public int decodeFrame(Bitmap bitmap) {
        // A null bitmap returns 0 without reaching native code.
        if (bitmap == null) {
            return 0;
        }
        return nativeDecodeFrame(this.mHandle, bitmap);
    }

    public boolean finish() {
        return nativeFinish(this.mHandle);
    }
}
