/*
 * Error state for typed data, holding a failure that defaults to a network failure.
 */
package com.veldeno.shared.state

import com.veldeno.shared.failure.Failure
import com.veldeno.shared.failure.NetworkFailure

class DataError<T>(val failure: Failure = NetworkFailure()) : DataState<T>()
