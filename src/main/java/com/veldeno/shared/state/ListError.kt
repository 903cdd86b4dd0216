/*
 * List error state holding a failure, defaulting to a network failure.
 */
package com.veldeno.shared.state

import com.veldeno.shared.failure.Failure
import com.veldeno.shared.failure.NetworkFailure

class ListError(val failure: Failure = NetworkFailure()) : ListState()
