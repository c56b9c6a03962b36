/*
 * Splits keys at the first '?' into a base and an argument list, and builds or reads that list.
 */
package com.samsung.android.gallery.support.utils

import android.os.Bundle
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Arguments of URI-like keys: "base?name=value&name=value", values URL-encoded.
 */
object ArgumentsUtil {
    fun removeArgs(key: String): String {
        val index = key.indexOf('?')
        // For example "a/b?x=1" gives "a/b"; a key without '?' comes back as is.
        return if (index < 0) key else key.substring(0, index)
    }

    /** A null value leaves the uri as it is. */
    fun appendArgs(uri: String, name: String, value: String?): String {
        if (value == null) {
            return uri
        }
        // Only the value is encoded; for example ("a", "x", "1 2") gives "a?x=1+2", and a second
        // call joins with '&'.
        return uri + (if (uri.contains('?')) "&" else "?") + name + "=" + URLEncoder.encode(value, "UTF-8")
    }

    /** Puts path at the end of the uri's base, before its arguments, or in place of them with clearArgs. */
    fun appendUriKey(uri: String, path: String, clearArgs: Boolean): String {
        val base = removeArgs(uri)
        // For example ("a?x=1", "/viewer", false) gives "a/viewer?x=1".
        return base + path + if (clearArgs) "" else uri.substring(base.length)
    }

    fun getArgValue(uri: String?, name: String): String? {
        return getArgs(uri)?.getString(name)
    }

    fun getArgValue(uri: String?, name: String, def: Int): Int {
        return UnsafeCast.toInt(getArgValue(uri, name), def)
    }

    /** The arguments as strings, or null when there are none. */
    fun getArgs(uri: String?): Bundle? {
        val index = uri?.indexOf('?') ?: -1
        if (index < 0) {
            return null
        }
        val args = Bundle()
        for (pair in uri!!.substring(index + 1).split('&')) {
            val eq = pair.indexOf('=')
            // Pairs without '=' or with an empty name are skipped. A repeated name keeps its last
            // value, and names are not decoded.
            if (eq > 0) {
                args.putString(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"))
            }
        }
        return args
    }
}
