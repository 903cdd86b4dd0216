/*
 * Receives a single result of type T; BaseFragment.deliverResult is the caller that hands it over.
 */
package com.veldeno.base

interface ResultCallback<T> {
    fun onResult(result: T)
}
