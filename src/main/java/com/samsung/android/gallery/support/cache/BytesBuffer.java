/*
 * Holds a byte array plus an offset and length marking its valid part. A positive length allocates
 * the array; otherwise data stays null.
 */
package com.samsung.android.gallery.support.cache;

public class BytesBuffer {
    public byte[] data;
    public int length;
    public int offset;

    public BytesBuffer(int length) {
        if (length > 0) {
            this.data = new byte[length];
        }
        this.length = length;
    }

    public BytesBuffer() {
        this(0);
    }

    public String toString() {
        return "BytesBuffer{" + this.offset + "," + this.length + "}";
    }
}
