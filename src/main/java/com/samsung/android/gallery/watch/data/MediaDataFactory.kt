/*
 * Hands out one MediaData per location key once its arguments are stripped, and caches it in a
 * concurrent map so that repeated opens of the same base location share one instance. Each open
 * still gets the full key with its arguments. Only one factory exists per Blackboard, stored under
 * its own data key.
 */
package com.samsung.android.gallery.watch.data

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.utils.ArgumentsUtil
import java.util.concurrent.ConcurrentHashMap

class MediaDataFactory private constructor(private val mBlackboard: Blackboard) {
    private val mFactory = ConcurrentHashMap<String, MediaData>()

    fun open(locationKey: String) = open(locationKey, false)
    fun open(locationKey: String, skipSetLocation: Boolean): MediaData {
        val refKey = ArgumentsUtil.removeArgs(locationKey)
        // computeIfAbsent builds the MediaData at most once per stripped key. Every call, whether
        // the instance is new or cached, then goes through open with the original key, so the
        // arguments still reach it.
        return mFactory.computeIfAbsent(refKey) { createMediaData(it, locationKey) }.open(locationKey, skipSetLocation)
    }

    /**
     * The stripped key chooses the type: only the exact quickView key gets list-backed data, and
     * every other key gets cursor-backed data. The unstripped key is what gets passed to the
     * constructor.
     */
    private fun createMediaData(locationKey: String, originLocationKey: String): MediaData {
        return if (isQuickView(locationKey)) {
            MediaDataList(mBlackboard, originLocationKey)
        } else {
            MediaDataCursor(mBlackboard, originLocationKey)
        }
    }

    private fun isQuickView(refKey: String): Boolean {
        return "location://quickView" == refKey
    }

    companion object {
        fun getInstance(blackboard: Blackboard): MediaDataFactory {
            // The blackboard caches the factory under a fixed key, so every caller sharing that
            // blackboard gets the same factory and map.
            return blackboard.computeIfAbsent("data://MediaDataFactory") {
                MediaDataFactory(
                        blackboard
                )
            } as MediaDataFactory
        }
    }

}
