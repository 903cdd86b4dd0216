/*
 * Collapses all three dismiss callbacks into one abstract onResult. The source strings are
 * dropped, so subclasses only ever see the boolean result.
 */
package com.veldeno.util

import com.veldeno.listener.DialogDismissListener

abstract class BooleanDismissListener : DialogDismissListener {
    abstract fun onResult(result: Boolean)

    override fun onDismissed(result: Boolean) = onResult(result)

    override fun onDismissedSource(result: Boolean, source: String?) = onResult(result)

    override fun onDismissedSourceWithPreviousDialogSource(
        result: Boolean,
        source: String?,
        previousDialogSource: String?
    ) = onResult(result)
}
