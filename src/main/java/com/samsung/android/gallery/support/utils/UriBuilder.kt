/*
 * Builds a URI string by adding boolean query arguments as key=value pairs after the base string.
 */
package com.samsung.android.gallery.support.utils

import java.util.HashMap

class UriBuilder(private var mUri:String) {
    /**
     * Each key is stored once, so a repeated appendArg overwrites the earlier value, and HashMap
     * leaves the order of the pairs unfixed.
     */
    private val mMap = HashMap<String, String>()

    fun appendArg(key:String, value:Boolean):UriBuilder {
        val valueString = if (value) "true" else "false"
        mMap[key] = valueString
        return this
    }

    fun build():String {
        val sb = StringBuilder(mUri)
        if (mMap.size > 0) {
            sb.append("?")
            for((key,value) in mMap) {
                sb.append(key).append("=").append(value).append("&")
            }
            // Drops the trailing ampersand left by the loop.
            return sb.substring(0, sb.length -1)
        }
        return sb.toString()
    }
}
