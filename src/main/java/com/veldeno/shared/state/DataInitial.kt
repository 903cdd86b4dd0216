/*
 * State for typed data before any load has begun.
 */
package com.veldeno.shared.state

class DataInitial<T> : DataState<T>()
