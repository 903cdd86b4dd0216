/*
 * Parses an HTML string into styled text. On API 24 and later it uses compact mode; below that it
 * uses the older single-argument call.
 */
package com.veldeno.util

import android.os.Build
import android.text.Html
import android.text.Spanned

object HtmlFormatter {

    fun fromHtml(text: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(text)
        }
    }
}
