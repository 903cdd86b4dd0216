// Stand-in for Anko 0.10.8 (anko-sdk27, Sdk27Properties.kt), which no registry serves: TextView.textColor.
@file:JvmName("Sdk27PropertiesKt")
package org.jetbrains.anko

import android.widget.TextView

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
