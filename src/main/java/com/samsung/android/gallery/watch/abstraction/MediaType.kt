/*
 * Media kinds; the integer argument is not kept as a property.
 */
package com.samsung.android.gallery.watch.abstraction

enum class MediaType(value: Int) {
    Unsupported(0),
    Image(1),
    Video(3)
}
