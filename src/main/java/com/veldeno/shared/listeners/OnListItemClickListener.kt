package com.veldeno.shared.listeners

/**
 * Interface definition for a callback to be invoked when a list item is clicked.
 */
interface OnListItemClickListener<T> {

    /**
     * Called when a list item is clicked.
     *
     * @param item The item that was clicked
     */
    fun onItemClicked(item: T)
}

/**
 * Adapts a lambda to the listener; crossinline because it runs inside an object, so no non-local
 * return.
 */
inline fun <T> onItemClicked(crossinline onClicked: (item: T) -> Unit): OnListItemClickListener<T> {
    return object : OnListItemClickListener<T> {
        override fun onItemClicked(item: T) {
            onClicked.invoke(item)
        }
    }
}
