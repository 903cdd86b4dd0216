package com.veldeno.format

/**
 * Days, hours and minutes left, each as two digits.
 */
class CountDown(val days: String, val hours: String, val minutes: String) {
    fun days() = days
    fun hours() = hours
    fun minutes() = minutes
}
