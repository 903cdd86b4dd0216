/*
 * Holds whether reordering is allowed, plus a reason string.
 */
package com.veldeno.model

data class AllowedActions(
    val reorder: Reorder
) {
    data class Reorder(
        val enabled: Boolean,
        val reason: String
    )
}
