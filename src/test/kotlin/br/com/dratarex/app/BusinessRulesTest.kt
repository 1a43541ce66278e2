/*
 * Unit tests for the business-profile helpers: document check digits, input masks with their
 * cursor mapping, street comparison, cent-based catalog prices and how registry lookups merge into
 * the edit form. They run under Robolectric for the Android context and Compose text types, with
 * no UI.
 */
package br.com.dratarex.app

import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BusinessRulesTest {
    @Test
    fun documentsNeedTheirCheckDigits() {
        assertTrue(validBusinessDocument("529.982.247-25"))
        // The same CPF with its two check digits swapped fails, as does the CNPJ pair below.
        assertFalse(validBusinessDocument("529.982.247-52"))
        assertTrue(validBusinessDocument("11.222.333/0001-81"))
        assertFalse(validBusinessDocument("11.222.333/0001-18"))
        // The alphanumeric CNPJ counts a letter as its code minus '0'; a CPF takes digits only.
        assertTrue(validBusinessDocument("12.ABC.345/01DE-35"))
        assertFalse(validBusinessDocument("12.ABC.345/01DE-53"))
        // Eleven characters with a letter are refused as a CPF.
        assertFalse(validBusinessDocument("5299822472A"))
        // Eleven ones pass the modulo-11 sums but are no CPF.
        assertFalse(validBusinessDocument("111.111.111-11"))
        // Twelve digits match neither document length.
        assertFalse(validBusinessDocument("52998224725" + "0"))
    }

    @Test
    fun maskKeepsTheCursorOnTheSameDigit() {
        val cnpj = BusinessMask("cpf/cnpj").filter(AnnotatedString("11222333000181"))
        // For example, original 3 becomes 4 in the masked text, past the first dot, and original 8
        // becomes 10, just before the slash.
        assertEquals("11.222.333/0001-81", cnpj.text.text)
        // Before a separator the cursor stays before it; after a digit it skips the separators in front.
        assertEquals(listOf(0, 2, 4, 10, 12, 15, 18), listOf(0, 2, 3, 8, 9, 12, 14).map(cnpj.offsetMapping::originalToTransformed))
        // Back again, masked 3 and 4 give 2 and 3, and masked 11, just after the slash, gives 8,
        // the digits before it.
        assertEquals(listOf(0, 2, 2, 3, 8, 8, 14), listOf(0, 2, 3, 4, 10, 11, 18).map(cnpj.offsetMapping::transformedToOriginal))
        val cpf = BusinessMask("cpf/cnpj").filter(AnnotatedString("1234567"))
        assertEquals("123.456.7", cpf.text.text)
        // A cursor at the end of seven digits lands after the trailing 7, at index 9.
        assertEquals(9, cpf.offsetMapping.originalToTransformed(7))
        val cep = BusinessMask("cep").filter(AnnotatedString("01310100"))
        assertEquals("01310-100", cep.text.text)
        // Original 5 stays before the hyphen; 6 moves to 7, past it.
        assertEquals(listOf(5, 7), listOf(5, 6).map(cep.offsetMapping::originalToTransformed))
        assertEquals(listOf(5, 5, 8), listOf(5, 6, 9).map(cep.offsetMapping::transformedToOriginal))
    }

    @Test
    fun sameStreetIgnoresAbbreviationsAccentsAndCase() {
        val typed = mapOf("street" to "Av. Paulista", "city" to "São Paulo", "state" to "SP")
        // Av. matches Avenida, São matches Sao and sp matches SP.
        assertTrue(sameBusinessStreet(typed, mapOf("street" to "Avenida Paulista", "city" to "Sao Paulo", "state" to "sp")))
        assertFalse(sameBusinessStreet(typed, mapOf("street" to "Rua Augusta", "city" to "São Paulo", "state" to "SP")))
        assertFalse(sameBusinessStreet(typed, typed + ("city" to "Campinas")))
        // A form without a city never keeps a pinned location, even against an equally blank answer.
        assertFalse(sameBusinessStreet(typed - "city", typed - "city"))
    }

    @Test
    fun catalogPricesAreCents() {
        // Non-digits and the leading zero are dropped.
        assertEquals("1234", CatalogPrice.digits("R$ 012,34"))
        assertEquals("12.34", CatalogPrice.decimal("1234"))
        // Digits are cents: 5 becomes 0.05.
        assertEquals("0.05", CatalogPrice.decimal("5"))
        assertEquals("1.234,56", CatalogPrice.display("123456"))
        assertEquals("0,00", CatalogPrice.display(""))
        // Beyond two decimals the rest is dropped: 12.345 gives 1234, not 1235.
        assertEquals("1234", CatalogPrice.fromDecimal("12.345"))
        assertEquals("1250", CatalogPrice.fromDecimal("12.5"))
        // Zero gives an empty value, which display shows as 0,00.
        assertEquals("", CatalogPrice.fromDecimal("0.00"))
        // Input past ten digits keeps the first ten.
        assertEquals("1234567890", CatalogPrice.digits("123456789012"))
    }

    @Test
    fun lookupResultsSkipFieldsEditedSinceTheyStarted() {
        val editor = MerchantViewModel(PayApi(SecureStore(ApplicationProvider.getApplicationContext())), mapOf("name" to "Antiga", "city" to "Santos"))
        editor.edit("street", "Rua A")
        // Snapshot of the edited fields, holding only street so far.
        val baseline = editor.edited.toMap()
        editor.edit("name", "Digitada")
        // merge gets the baseline taken before the name was typed.
        editor.merge(JSONObject().put("name", "Registro").put("street", "Rua B").put("city", "Campinas").put("cep", "01310100"), baseline)
        // Edited after the baseline: kept; edited before it or never: replaced, and the new CEP is looked up.
        assertEquals(mapOf("name" to "Digitada", "street" to "Rua B", "city" to "Campinas", "cep" to "01310100"), editor.state.value.fields - "document")
        assertEquals("01310100", editor.cep.value)
        editor.viewModelScopeCancel()
    }
}
