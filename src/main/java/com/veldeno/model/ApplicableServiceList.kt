/*
 * Groups applicable services into separate available and active lists.
 */
package com.veldeno.model

data class ApplicableServiceList(
    val available: List<ApplicableService>,
    val active: List<ApplicableService>
)
