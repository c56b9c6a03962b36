/*
 * Keeps one private SharedPreferences file per PreferenceType, each wrapper cached in a
 * process-wide map and built on first request. Writers open a fresh editor for Long, String or
 * Boolean values and commit asynchronously with apply(). Readers return the stored value or the
 * caller's default.
 */
package com.samsung.android.gallery.support.preference

import android.content.Context
import android.content.SharedPreferences
import com.samsung.android.gallery.support.utils.AppResources
import java.util.concurrent.ConcurrentHashMap

class GalleryPreference private constructor(context: Context, prefName: String) {

    /**
     * Each constant's toString() gives the preference file name that getInstance passes as
     * prefName.
     */
    enum class PreferenceType(private val mName: String) {
        APP("gallery_pref"),
        CLIP_CACHE("gallery_pref_clip_cache"),
        DEBUG("gallery_pref_debug");

        override fun toString() = mName
    }

    private val preference: SharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)

    fun saveState(keyString: String, value: Long) {
        val editor = prepareEditor(keyString)
        editor.putLong(keyString, value)
        editor.apply()
    }

    fun saveState(keyString: String, value: String) {
        val editor = prepareEditor(keyString)
        editor.putString(keyString, value)
        editor.apply()
    }

    fun saveState(keyString: String, value: Boolean) {
        val editor = prepareEditor(keyString)
        editor.putBoolean(keyString, value)
        editor.apply()
    }

    private fun prepareEditor(keyString: String): SharedPreferences.Editor {
        val editor = preference.edit()
        // The remove and the put that follows are committed together by the caller's single
        // apply().
        editor.remove(keyString)
        return editor
    }

    fun loadString(keyString: String, defValue: String?): String? {
        return preference.getString(keyString, defValue)
    }

    fun loadLong(keyString: String, defValue: Long): Long {
        return preference.getLong(keyString, defValue)
    }

    fun loadBoolean(keyString: String, defValue: Boolean): Boolean {
        return preference.getBoolean(keyString, defValue)
    }

    companion object {
        // <type, instance>
        private val sInstanceMap = ConcurrentHashMap<PreferenceType, GalleryPreference>()

        /**
         * Double-checked creation: the unlocked containsKey skips the lock once a type is cached,
         * and the recheck under the class lock stops two racing threads from building two
         * instances.
         */
        fun getInstance(type: PreferenceType): GalleryPreference? {
            if (!sInstanceMap.containsKey(type)) {
                synchronized(GalleryPreference::class.java) {
                    if (!sInstanceMap.containsKey(type)) {
                        // The !! throws NullPointerException if AppResources.getContext() returns
                        // null, so the first call for each type must come after a context is
                        // available.
                        sInstanceMap[type] = GalleryPreference(AppResources.getContext()!!, type.toString())
                    }
                }
            }
            return sInstanceMap[type]
        }

        fun getInstance(): GalleryPreference? {
            return getInstance(PreferenceType.APP)
        }
    }

}
