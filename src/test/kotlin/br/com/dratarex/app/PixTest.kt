package br.com.dratarex.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class PixTest : AppTest() {
    @Test
    fun chargesAndShowsTheApprovalWhenThePayerPays() {
        signIn(); unlock()
        tap("Receber um Pix")
        // Typed digits are cents: 1234 becomes the amount 12.34 checked below.
        compose.onNode(hasSetTextAction() and hasText("Valor")).performTextInput("1234")
        tap("Informar uma descrição avulsa")
        compose.onNode(hasSetTextAction() and hasText("Descrição no comprovante")).performTextInput("Corte de cabelo")
        tap("Continuar")
        waitFor { state.screen == "Pagamento" }
        val intent = state.payment
        assertEquals("12.34", intent.getString("amount"))
        assertEquals("Corte de cabelo", intent.getString("description"))
        compose.onNodeWithText(intent.getString("qr_code")).assertExists()
        // Set before the payment so the approval plays the bell.
        activity.model.vault.write("payment_sound", "bell")
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every MediaPlayer created from here on is collected to check what was played.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // Gives file-descriptor sources a value based only on the offset, so the player's source
        // and the one built below compare equal.
        DataSource.setFileDescriptorTransform { _, offset -> "offset $offset" }
        // Built from the same raw resource the bell sound should play.
        val bell = activity.resources.openRawResourceFd(R.raw.payment_bell).use { DataSource.toDataSource(it.fileDescriptor, it.startOffset, it.length) }
        standIn.pay(intent.getString("intent_id"))
        waitForText("Pix recebido")
        compose.onNodeWithText("R$ 12,34").assertExists()
        waitFor { players.any { it.dataSource == bell && it.state == ShadowMediaPlayer.State.STARTED } }
    }

    /** cancelPixAttempt resets the form only when the server cancelled and no paid Pix stands for the request. */
    @Test
    fun cancellingAnAttemptResetsOnlyWhenNothingWasPaid() = runBlocking {
        signIn(); unlock()
        val model = activity.model
        val account = model.selectedAccount()!!.getString("id")
        // Creates a charge on the server with the given request id, bypassing the form.
        suspend fun create(id: String) = model.api.call("/api/android/payments/pix",
            mapOf("request_id" to id, "account_id" to account, "amount" to "5.00", "description" to "", "items" to "[]"))
        // Returns whether the request id changed, the attempted flag and the amount digits after
        // the call.
        suspend fun cancel(id: String): List<Any> {
            val requestId = mutableStateOf(id); val attempted = mutableStateOf(true); val digits = mutableStateOf("500")
            cancelPixAttempt(model, requestId, attempted, digits, mutableStateOf("[]"), mutableStateOf("x"))
            return listOf(requestId.value != id, attempted.value, digits.value)
        }
        // No charge exists for this id: the form resets.
        assertEquals(listOf(true, false, ""), cancel("never-arrived"))
        create("pending-one")
        // A pending charge resets too.
        assertEquals(listOf(true, false, ""), cancel("pending-one"))
        val paid = create("paid-one").getString("intent_id")
        standIn.pay(paid)
        // A paid charge keeps the form, and the model moves to that payment on the Pagamento
        // screen.
        assertEquals(listOf(false, true, "500"), cancel("paid-one"))
        assertEquals(paid, state.payment.getString("intent_id"))
        assertEquals("Pagamento", state.screen)
        assertFalse(canResetPixAttempt(true, "approved"))
        assertTrue(canResetPixAttempt(true, ""))
    }
}
