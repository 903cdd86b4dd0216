// Stand-in for Anko 0.10.8 (platform-base, CustomViewProperties.kt), which no registry serves: the view
// properties the app sets.
@file:JvmName("CustomViewPropertiesKt")
package org.jetbrains.anko

import android.graphics.drawable.Drawable
import android.view.View

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) { background = value }

/** Left and right padding in pixels; top and bottom stay. */
var View.horizontalPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, value, paddingBottom)
