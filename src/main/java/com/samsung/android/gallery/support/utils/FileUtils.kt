/*
 * Path and file helpers built on java.io.File and SecureFile: existence and size checks, deletion,
 * directory creation, recursive size, extension and parent-directory parsing, and the app's
 * external files directory.
 */
package com.samsung.android.gallery.support.utils

import android.text.TextUtils
import java.io.File
import java.util.regex.Pattern

object FileUtils {
    private var TEMP_FILE_PATH: String? = null

    /**
     * Matches a "/storage/<volume>/" prefix, case-insensitive, then an optional numeric folder and
     * an optional "Android/sandbox/<name>/" part whose name is group 2.
     */
    private var REGEX = Pattern.compile("(?i)^/storage/[^/]+/(?:[0-9]+/)?(Android/sandbox/([^/]+)/)?");
    
    @JvmStatic
    fun exists(filePath: String?) : Boolean {
        // A null or empty path gives false without touching the disk.
        return !TextUtils.isEmpty(filePath) && File(filePath).exists()
    }

    @JvmStatic
    fun length(filePath: String) : Long {
        return File(filePath).length()
    }

    @JvmStatic
    fun delete(path: String) : Boolean {
        val file: File = SecureFile(path)
        // A missing file gives false, the same as a failed delete.
        return (file.exists() && file.delete())
    }

    @JvmStatic
    fun deleteDirectoryFiles(dir: File) {
        var result = true
        // A non-directory, or a null listing, gives an empty loop. Only direct children are
        // deleted, and a non-empty subdirectory fails to delete, which turns the logged result
        // false.
        for (file in (if (dir.isDirectory) dir.list() else null) ?: emptyArray()) {
            result = result and SecureFile(dir, file).delete()
        }
        Log.d(FileUtils::class.java.simpleName, "deleteDirectoryFiles [$result]")
    }

    fun getDirectoryFromPath(path: String?, keepSlash: Boolean): String {
        var dir = ""
        if (!TextUtils.isEmpty(path)) {
            val index = path!!.lastIndexOf(File.separator)
            // Index 0 means the only separator is the leading one, so "/a" gives "".
            // "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM", or "/sdcard/DCIM/" with keepSlash.
            if (index > 0) {
                dir = path.substring(0, if (keepSlash) (index + 1) else index)
            }
        }
        return dir
    }

    fun getExtension(path: String?): String {
        return getExtension(path, false)
    }

    fun getExtension(path: String?, formatDot: Boolean): String {
        var result = ""
        if (path != null) {
            // The text after the last dot, so "a.b.jpg" gives "jpg" and a path with no dot gives "".
            result = path.substringAfterLast('.', "")
        }
        // With formatDot, "a.jpg" gives ".jpg"; an empty result never gets a dot.
        return if (result.isNotEmpty() && formatDot) ".$result" else result
    }

    fun createDirectory(folderPath: String?): Boolean {
        val folder = SecureFile(folderPath!!)
        if (!folder.exists()) {
            // mkdirs also creates any missing parent folders.
            if (!folder.mkdirs()) {
                Log.e(FileUtils::class.java.simpleName, "createDirectory failed")
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun folderSize(directory: File?): Long {
        var length: Long = 0
        if (directory != null && directory.exists()) {
            // A null listing adds nothing; subfolders are summed recursively.
            directory.listFiles()?.forEach {
                length += when {
                    it.isFile -> it.length()
                    else -> folderSize(it)
                }
            }
        }
        return length
    }

    fun getPrivatePath(type: String?): String? {
        try {
            // On any failure, including a null context or directory, the method returns
            // TEMP_FILE_PATH.
            return AppResources.getContext()!!.getExternalFilesDir(type)!!.path
        } catch (e: Exception) {
            Log.e(FileUtils::class.java.simpleName, "getPrivatePath failed", e)
        }
        return TEMP_FILE_PATH
    }
}
