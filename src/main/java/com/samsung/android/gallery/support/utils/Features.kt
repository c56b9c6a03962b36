/*
 * Declares feature flags whose value comes from each constant's own getEnabling, read lazily and
 * cached per constant; both constants shown report false.
 */
package com.samsung.android.gallery.support.utils

enum class Features {
    IS_RTL {
        override fun getEnabling(): Boolean {
            return false
        }
    },

    END_OF_FEATURES {
        override fun getEnabling(): Boolean {
            return false
        }
    };

    /**
     * Null until the first isEnabled call, after which getEnabling is never called again for this
     * constant.
     */
    private var mIsEnabled: Boolean? = null

    protected abstract fun getEnabling(): Boolean

    fun isEnabled(): Boolean {
        if (mIsEnabled == null) {
            mIsEnabled = getEnabling()
        }
        return mIsEnabled!!
    }

    override fun toString(): String {
        // Prints "=null" for a flag that has not been checked yet.
        return "$name=$mIsEnabled"
    }

    companion object {
        fun isEnabled(feature: Features): Boolean {
            return feature.isEnabled()
        }
    }
}
