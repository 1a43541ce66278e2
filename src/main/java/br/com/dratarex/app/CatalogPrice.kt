/*
 * Converts between whole-cent digit strings, two-place decimals and pt-BR display text.
 */
package br.com.dratarex.app

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

object CatalogPrice {
    /**
     * Leading zeros are dropped before keeping 10 digits, e.g. "R$ 0012,50" gives "1250".
     */
    fun digits(input: String) = input.filter { it in '0'..'9' }.trimStart('0').take(10)
    fun decimal(digits: String) = BigDecimal(digits.ifBlank { "0" }).movePointLeft(2).setScale(2).toPlainString()
    fun display(digits: String) = NumberFormat.getNumberInstance(Locale.forLanguageTag("pt-BR")).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }.format(BigDecimal(decimal(digits)))
    /**
     * Inverse of decimal: "12.5" gives "1250", fractions below a cent are dropped, and unparsable
     * input gives "".
     */
    fun fromDecimal(value: String) = value.toBigDecimalOrNull()?.movePointRight(2)?.toBigInteger()?.toString()?.let(::digits).orEmpty()
}
