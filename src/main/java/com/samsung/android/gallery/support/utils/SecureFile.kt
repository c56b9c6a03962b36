package com.samsung.android.gallery.support.utils

import java.io.File

open class SecureFile : File {
    constructor(path: String) : super(path)

    constructor(parent: File, child: String) : super(parent, child)
}
