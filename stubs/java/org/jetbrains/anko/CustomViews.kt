// Stand-in for Anko 0.10.8 (anko-commons, CustomViews.kt), which no registry serves: View.find.
@file:JvmName("CustomViewsKt")
package org.jetbrains.anko

import android.view.View

/** The descendant view with [id]; throws if there is none or it is not a [T]. */
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T
