/*
 * Only products default to fixed pricing; a set fixed price overrides the current Pix value.
 */
package br.com.dratarex.app

import java.math.BigDecimal

fun defaultFixedPrice(kind: String) = kind == "product"

fun catalogSaleValue(currentPixValue: BigDecimal, fixedCatalogPrice: BigDecimal?) = fixedCatalogPrice ?: currentPixValue
