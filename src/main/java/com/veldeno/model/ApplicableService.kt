/*
 * Immutable record pairing a numeric id with a label and username.
 */
package com.veldeno.model

data class ApplicableService(
    val id: Int,
    val label: String,
    val username: String
)
