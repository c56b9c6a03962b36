/*
 * Storage origins of an item; the integer argument is not kept as a property.
 */
package com.samsung.android.gallery.watch.abstraction

enum class StorageType(value: Int) {
    None(0),
    Local(1),
    UriItem(2),
    Stream(3),
    Invalid(4)
}
