/*
 * Finds each entry only through the CRC-64 of its key, which also names its file. add always
 * stages the bytes in mStaged first; without lazy writes it writes them at once. writeToFile
 * copies staged bytes to a temporary file, renames it into place, and only then drops the staged
 * copy. get and getInputStream check staged bytes before the file, so an entry can be read before
 * it reaches disk.
 */
package com.samsung.android.gallery.support.cache;

import com.samsung.android.gallery.support.utils.FileUtils;
import com.samsung.android.gallery.support.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One file per key in a folder, named by the key's CRC-64. With lazy writes, add only stages the
 * bytes in memory, and writeToFile or commit puts them on disk.
 */
public final class DiskCacheHelper implements CacheHelper {
    private static final String TAG = "DiskCacheHelper";
    private final File mDir;
    private final boolean mLazyWrite;
    /**
     * Maps a CRC to bytes not yet on disk. An entry leaves only after a successful rename or a
     * remove.
     */
    private final ConcurrentHashMap<Long, byte[]> mStaged = new ConcurrentHashMap<>();

    public DiskCacheHelper(File dir, boolean lazyWrite) {
        mDir = dir;
        mLazyWrite = lazyWrite;
        // A failed mkdirs is only logged; later writes into the folder then fail and are logged in
        // writeToFile.
        if (!mDir.isDirectory() && !mDir.mkdirs()) {
            Log.e(TAG, "mkdirs failed " + mDir);
        }
    }

    private File getFile(long crc) {
        // Unsigned hex with no padding; for example a CRC of 255 names the file ff.
        return new File(mDir, Long.toHexString(crc));
    }

    @Override
    public void add(byte[] key, byte[] data) {
        if (data == null) {
            return;
        }
        long crc = Crc.getCrc64Long(key);
        mStaged.put(crc, data);
        // If the immediate write fails, the bytes stay staged, so reads still find them.
        if (!mLazyWrite) {
            writeToFile(key);
        }
    }

    @Override
    public void commit(byte[] hash) {
        writeToFile(hash);
    }

    /** Writes to a temporary file first, so a reader never sees a half-written entry. */
    @Override
    public void writeToFile(byte[] hash) {
        long crc = Crc.getCrc64Long(hash);
        byte[] data = mStaged.get(crc);
        if (data == null) {
            return;
        }
        File file = getFile(crc);
        // For example, entry ff is written to ff.tmp and then renamed to ff.
        File tmp = new File(mDir, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "writeToFile failed", e);
            tmp.delete();
            return;
        }
        if (tmp.renameTo(file)) {
            // The two-argument remove drops the staged bytes only if they are still this array, so
            // a newer add made during the write stays staged for a later write.
            mStaged.remove(crc, data);
        }
    }

    @Override
    public boolean get(byte[] key, BytesBuffer bytesBuffer) {
        long crc = Crc.getCrc64Long(key);
        // Staged bytes take priority over the file, which may be older or absent.
        byte[] data = mStaged.get(crc);
        if (data == null) {
            File file = getFile(crc);
            if (!file.isFile()) {
                return false;
            }
            try {
                data = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                Log.e(TAG, "get failed", e);
                return false;
            }
        }
        // The caller's buffer gets the whole array, from offset 0, without a copy.
        bytesBuffer.data = data;
        bytesBuffer.offset = 0;
        bytesBuffer.length = data.length;
        return true;
    }

    @Override
    public InputStream getInputStream(byte[] key) {
        long crc = Crc.getCrc64Long(key);
        byte[] data = mStaged.get(crc);
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        try {
            // A missing file throws FileNotFoundException, so null comes back. The caller closes a
            // returned stream.
            return new FileInputStream(getFile(crc));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void remove(byte[] key) {
        long crc = Crc.getCrc64Long(key);
        mStaged.remove(crc);
        // The result of delete is ignored, so a key with no file only loses its staged bytes.
        getFile(crc).delete();
    }

    @Override
    public long size() {
        // Counts only the files in the folder, not the staged bytes.
        return FileUtils.folderSize(mDir);
    }

    public String toString() {
        return "DiskCache{" + mDir + "," + mStaged.size() + "}";
    }
}
