/*
 * Creates a Pix through the API and has the test server mark it paid. It then opens the sale's
 * details from Extrato and sends its receipt, checking that a wa.me link carries the number, the
 * amount and the description.
 */
package br.com.dratarex.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StatementTest : AppTest() {
    @Test
    fun showsAPaidPixAndSendsItsReceiptToWhatsapp() {
        signIn()
        unlock()
        // Created straight through the API with a fixed request_id rather than through the sale
        // screen; intent_id from this answer drives the payment, the details and the receipt.
        val intent = runBlocking {
            activity.model.api.call("/api/android/payments/pix", mapOf(
                "request_id" to "pedido-1", "account_id" to activity.model.selectedAccount()!!.optString("id"),
                "amount" to "12.34", "description" to "Bolo de cenoura", "items" to "[]",
            ))
        }
        standIn.pay(intent.getString("intent_id"))
        tap("Extrato")
        tap("Ver detalhes da venda  →")
        waitForText("Compartilhar recibo")
        // What "Preparar envio" of the receipt dialog does: under Robolectric the dialog over the
        // details dialog never lets the main looper go idle, so its send runs here directly.
        val receipt = runBlocking { activity.model.api.call("/api/android/receipts/${intent.getString("intent_id")}", emptyMap()) }
        // The local number with country code 55 normalizes to 5511987654321, which the link path
        // must equal.
        val number = WhatsappRecipient.normalize("11 98765-4321", "55")!!
        assertTrue(activity.sendReceiptMessage(receipt.getJSONObject("receipt"), number))
        val link = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("wa.me", link.host)
        assertEquals("/5511987654321", link.path)
        // The amount sent as 12.34 must appear in the message in Brazilian format, R$ 12,34.
        assertTrue(link.getQueryParameter("text")!!.contains("R$ 12,34"))
        assertTrue(link.getQueryParameter("text")!!.contains("Bolo de cenoura"))
    }
}
