/*
 * Turns numeric text into a CurrencyUnit; null or unparsable text becomes zero.
 */
package com.veldeno.format

object CurrencyParser {
    @JvmField
    val instance = this

    fun parse(input: String?): CurrencyUnit {
        return CurrencyUnit(input?.toDoubleOrNull() ?: 0.0)
    }
}
