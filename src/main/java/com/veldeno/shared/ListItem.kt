/*
 * Pairs an item with an integer type tag, covariant in the item type.
 */
package com.veldeno.shared

class ListItem<out T>(val item: T, val type: Int)
