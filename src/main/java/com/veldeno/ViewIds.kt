package com.veldeno

/** The view ids, under the name the Kotlin screens use for them. */
typealias ViewIds = R.id
