/*
 * List state holding the loaded items; the type parameter sits here, not on ListState.
 */
package com.veldeno.shared.state

class ListLoaded<T>(val items: List<T>) : ListState()
