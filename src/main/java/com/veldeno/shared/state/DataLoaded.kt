/*
 * State holding data of type T once it has loaded.
 */
package com.veldeno.shared.state

class DataLoaded<T>(val data: T) : DataState<T>()
