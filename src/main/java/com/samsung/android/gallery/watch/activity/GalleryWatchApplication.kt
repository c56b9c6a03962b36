/*
 * Starts app-wide services for the watch gallery while keeping the main thread short. Construction
 * spawns a thread that creates the thumbnail loader singleton. onCreate stores the application
 * context and hands cache, layout and network setup to a second thread, and analytics follows two
 * seconds after that. onTrimMemory later passes memory pressure to the same thumbnail loader.
 */
package com.samsung.android.gallery.watch.activity

import android.app.Application
import android.content.Context
import android.view.LayoutInflater
import com.samsung.android.gallery.support.cache.CacheManager
import com.samsung.android.gallery.support.trace.Trace
import com.samsung.android.gallery.support.utils.AnalyticsLogger
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.thumbnail.ThumbnailLoader
import com.samsung.android.gallery.watch.utils.NetworkUtils

@Suppress("Deprecation")
class GalleryWatchApplication : Application() {
    private val TAG = "GalleryWApplication"

    /**
     * Runs when the object is constructed, before onCreate, so the loader is built without any
     * Context; both trace sections open and close on this thread in nested order.
     */
    init {
        Thread {
            Trace.beginSection("initAppWoContext")
            Trace.beginSection("initThumbnailLoader")
            ThumbnailLoader.getInstance()
            Trace.endSection()
            Trace.endSection()
        }.apply {
            start()
        }
    }

    private fun initCacheManager() {
        Trace.beginSection("initCacheManager")
        // The cache is disk-only under the app cache directory; if cacheDir is null the manager is
        // left uninitialized.
        this.cacheDir?.let { dir ->
            val options = CacheManager.getSimpleOptionsWithDiskOnly(dir.path, true)
            CacheManager.getInstance().initialize(options)
        }
        Trace.endSection()
    }

    override fun onCreate() {
        Trace.beginSection("APP_onCreate App")
        Trace.beginSection("APP_super.onCreate")
        super.onCreate()
        Trace.endSection()
        val start = System.currentTimeMillis()
        // Set before the background thread starts, so work on that thread can already read the
        // context.
        AppResources.setContext(applicationContext)

        Thread {
            this.applicationContext.let { context ->
                initHeavyApiOnBg(context)
            }
        }.apply {
            start()
        }
        Log.p(TAG, "onCreate +" + (System.currentTimeMillis() - start))
        Trace.endSection()
    }

    private fun initHeavyApiOnBg(context: Context): Boolean {
        val start = System.currentTimeMillis()
        Trace.beginSection("initHeavyApiOnBg")
        initCacheManager()
        Trace.beginSection("inflateShapeableImageView")
        // Inflates one list item with no parent and throws it away, so the first real inflation of
        // this layout is cheaper.
        LayoutInflater.from(context).cloneInContext(context).inflate(R.layout.recycler_item_pictures_image_layout, null, false)
        Trace.endSection()
        NetworkUtils.init()
        ThreadUtil.postOnBgThreadDelayed({
            AnalyticsLogger.initialize(this@GalleryWatchApplication)
        }, 2000L)
        Trace.endSection()
        Log.p(TAG, "initHeavyApiOnBg +" + (System.currentTimeMillis() - start))
        return true
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        val start = System.currentTimeMillis()
        // Only background-or-worse levels trim: TRIM_MEMORY_BACKGROUND is 40, so UI_HIDDEN (20) is
        // skipped while COMPLETE (80) reaches the loader.
        if (level >= TRIM_MEMORY_BACKGROUND) {
            ThumbnailLoader.getInstance().trimMemory(level)
        }
        Log.p(TAG, "onTrimMemory{$level} +" + (System.currentTimeMillis() - start))
    }
}
