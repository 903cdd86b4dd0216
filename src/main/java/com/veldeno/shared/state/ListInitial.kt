/*
 * Starting list state before any items are requested.
 */
package com.veldeno.shared.state

class ListInitial : ListState()
