/*
 * Adapts one (Boolean) -> Unit lambda to the dismiss listener interface. Every callback passes
 * only its result to the lambda and ignores the source arguments.
 */
package com.veldeno.util

import com.veldeno.listener.DialogDismissListener

open class LambdaDismissListener(
    private val onDismiss: (Boolean) -> Unit
) : DialogDismissListener {
    override fun onDismissed(result: Boolean) = onDismiss(result)
    override fun onDismissedSource(result: Boolean, source: String?) = onDismiss(result)
    override fun onDismissedSourceWithPreviousDialogSource(
        result: Boolean,
        source: String?,
        previousDialogSource: String?
    ) = onDismiss(result)
}
