/*
 * Tests receipt output: ReceiptText builds a fixed-width text receipt and refuses unconfirmed or
 * zero payments, WhatsappRecipient normalizes phone numbers by country code, and ReceiptRenderer
 * draws an image whose height follows the blocks it contains.
 */
package br.com.dratarex.app

import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptRulesTest {
    /**
     * An approved Pix receipt of 1234.5 with a CNPJ merchant; each argument changes one field.
     */
    private fun receipt(status: String = "approved", amount: String = "1234.5", merchant: String = "Padaria Bom Dia", items: JSONArray = JSONArray()) =
        JSONObject().put("merchant", JSONObject().put("name", merchant).put("document", "11222333000181").put("document_type", "cnpj"))
            .put("payment", JSONObject().put("amount", amount).put("status", status).put("verified_at", "17/12/2026 10:00").put("method", "pix"))
            .put("items", items).put("provider_name", "Banco Exemplo")

    @Test
    fun receiptTextWrapsWideTextIntoEqualRowsAndRefusesUnconfirmedOrZeroAmounts() {
        val text = ReceiptText.message(ReceiptText.fromJson(receipt(merchant = "Confeitaria 甜点 da Esquina Muito Comprida 🍰")))
        // Only the boxed rows starting with | are measured.
        val rows = text.lines().filter { it.startsWith("|") }
        // Each row is 28 cells: wide characters take two, so they make the row shorter in chars.
        assertTrue(rows.all { row -> row.codePoints().toArray().sumOf { if (it in 0x2E80..0xA4CF || it in 0x1F000..0x1FAFF) 2L else 1L } == 28L })
        // The wide characters are kept, wrapped into a row.
        assertTrue(rows.any { it.contains("甜点") })
        // The amount gets a thousands dot, a decimal comma and two decimals.
        assertTrue(text.contains("R$ 1.234,50"))
        // The document is printed with the CNPJ mask.
        assertTrue(text.contains("11.222.333/0001-81"))
        assertEquals("Recebimento sem confirmação bancária.", runCatching { ReceiptText.message(ReceiptText.fromJson(receipt(status = "pending"))) }.exceptionOrNull()?.message)
        assertEquals("Valor do recebimento inválido.", runCatching { ReceiptText.message(ReceiptText.fromJson(receipt(amount = "0.00"))) }.exceptionOrNull()?.message)
    }

    @Test
    fun whatsappRecipientNeedsADddAndANineDigitMobileInBrazil() {
        // 55 is put before the DDD and the nine-digit mobile starting with 9.
        assertEquals("5511987654321", WhatsappRecipient.normalize("(11) 98765-4321", "55"))
        // An eight-digit local number is refused.
        assertNull(WhatsappRecipient.normalize("11 9876-4321", "55"))
        // Eleven digits whose local part starts with 3 instead of 9 are refused.
        assertNull(WhatsappRecipient.normalize("11 3876-54321", "55"))
        // This other country code takes the nine national digits as they are.
        assertEquals("351912345678", WhatsappRecipient.normalize("912 345 678", "351"))
        assertNull(WhatsappRecipient.normalize("1234567890123", "351"))
        // Country code 0 gives null.
        assertNull(WhatsappRecipient.normalize("912345678", "0"))
    }

    @Test
    fun receiptImageGrowsWithItsBlocksAndLeavesBlankOnesOut() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        fun height(data: JSONObject) = ReceiptRenderer.render(context, data).height
        val item = JSONObject().put("name", "Bolo").put("quantity", "1").put("unit_price", "10").put("subtotal", "10")
        val plain = height(receipt())
        // Two items draw taller than one.
        assertTrue(height(receipt(items = JSONArray().put(item).put(item))) > height(receipt(items = JSONArray().put(item))))
        val noDocument = receipt().apply { getJSONObject("merchant").remove("document") }
        val blankDocument = receipt().apply { getJSONObject("merchant").put("document", "") }
        // An absent and a blank document give the same image height.
        assertEquals(height(noDocument), height(blankDocument))
        // So a blank document's block is left out entirely.
        assertTrue(plain > height(noDocument))
    }
}
