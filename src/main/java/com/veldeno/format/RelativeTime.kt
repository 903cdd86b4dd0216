/*
 * Holds a signed count with its unit string resource for display.
 */
package com.veldeno.format

class RelativeTime(private val value: Long, private val unitRes: Int) {
    fun getUnitRes(): Int = unitRes
    fun getValueString(): String = value.toString()
}
