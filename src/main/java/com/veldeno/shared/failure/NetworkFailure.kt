/*
 * Open failure type, also the default failure in the data and list error states.
 */
package com.veldeno.shared.failure

open class NetworkFailure : Failure()
