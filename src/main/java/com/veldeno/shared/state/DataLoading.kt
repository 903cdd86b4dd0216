/*
 * State for typed data while a load is in progress.
 */
package com.veldeno.shared.state

class DataLoading<T> : DataState<T>()
