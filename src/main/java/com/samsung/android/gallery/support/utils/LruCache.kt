/*
 * Gives the app its own LruCache type over the platform class, unchanged.
 */
package com.samsung.android.gallery.support.utils

open class LruCache<K : Any, V : Any>(maxSize: Int) : android.util.LruCache<K, V>(maxSize)
