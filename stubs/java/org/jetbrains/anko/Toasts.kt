// Stand-in for Anko 0.10.8 (anko-commons, Toasts.kt), which no registry serves.
@file:JvmName("ToastsKt")
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

/** Shows the string resource [message] as a short toast. */
fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
