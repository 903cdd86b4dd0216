/*
 * List state while items are loading, carrying no data.
 */
package com.veldeno.shared.state

class ListLoading : ListState()
