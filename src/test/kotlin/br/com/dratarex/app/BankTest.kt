package br.com.dratarex.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class BankTest : AppTest() {
    /**
     * Reads the accounts from the latest dashboard on each call, so waits see updates.
     */
    private fun accounts() = state.dashboard.optJSONArray("accounts").rows()

    @Test
    fun connectsABankThroughItsPageChargesFromItAndDisconnectsIt() {
        signIn()
        unlock()
        tap("Contas")
        tap("Conectar Banco Exemplo")
        // browse follows the page as a browser would and gives back the callback link for the app.
        deepLink(standIn.browse(nextBrowserUrl()))
        waitFor { accounts().any { it.optString("provider") == "banco_exemplo" } && !state.busy }
        val id = accounts().first { it.optString("provider") == "banco_exemplo" }.optString("id")
        tap("Contas")
        tap("Banco Exemplo")
        compose.onNodeWithContentDescription("Gerar cobrança Pix com Banco Exemplo").performClick()
        // accountId stays empty, yet the next check shows the selected account is the new bank.
        waitFor { state.screen == "Receber" && state.accountId.isEmpty() }
        assertEquals(id, activity.model.selectedAccount()?.optString("id"))
        tap("Contas")
        tap("Banco Exemplo")
        compose.onNodeWithContentDescription("Desconectar Banco Exemplo").performClick()
        tap("Desconectar")
        waitForText("Banco Exemplo desconectado.")
        // The disconnected id is gone from the dashboard's accounts.
        assertFalse(accounts().any { it.optString("id") == id })
        tap("Contas")
        tap("Mercado Pago")
        tap("Fechar")
        waitFor { state.accountId.isEmpty() }
        compose.onAllNodesWithText("Conta conectada").assertCountEquals(0)
    }

    @Test
    fun refusesABankReturnThatWasNotStartedHere() {
        waitFor { state.loaded && !state.busy }
        // Seeds a pending connection as if one had been started on this device.
        activity.model.vault.write("bank_pending", "banco_exemplo")
        activity.model.vault.write("bank_state", "estado")
        // Right state but another bank in the path: refused.
        deepLink("https://checkout.example/app/bancos/outro_banco/callback?state=estado&code=c")
        waitFor { state.message == "O retorno não corresponde à conexão iniciada neste aparelho." }
        activity.model.message("")
        // Right bank but a different state: refused the same way.
        deepLink("https://checkout.example/app/bancos/banco_exemplo/callback?state=outro&code=c")
        waitFor { state.message == "O retorno não corresponde à conexão iniciada neste aparelho." }
        // The stored state survives both refusals.
        assertEquals("estado", activity.model.vault.read("bank_state"))
    }

    @Test
    fun aDisconnectionTheBankDidNotConfirmRemovesNothing() = runBlocking {
        var removed = false
        // The first lambda answers false, so the removal lambda must never run.
        val refusal = runCatching { completeBankDisconnection({ false }) { removed = true } }.exceptionOrNull()
        assertEquals("O banco não confirmou a desconexão. Tente novamente.", refusal?.message)
        assertFalse(removed)
    }
}
