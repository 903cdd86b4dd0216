// Stand-in for Anko 0.10.8 (anko-sdk27, Sdk27Services.kt), which no registry serves: Context.windowManager.
@file:JvmName("Sdk27ServicesKt")
package org.jetbrains.anko

import android.content.Context
import android.view.WindowManager

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
