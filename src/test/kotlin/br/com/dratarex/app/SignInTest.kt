/*
 * Drives sign-in through the UI. One test signs in, unlocks, signs out from Ajustes and expects
 * the sign-in screen back, the session unauthenticated and the session_cache vault entry empty.
 * The other starts a Google sign-in, then feeds back a callback whose state differs from the one
 * started, and expects the mismatch message.
 */
package br.com.dratarex.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun signsInThroughTheBrowserAndSignsOut() {
        signIn()
        assertFalse(state.session.optBoolean("unlocked"))
        unlock()
        compose.onAllNodes(hasContentDescription("Ajustes")).onFirst().performClick()
        tap("Sair")
        waitForText("Continuar com Google")
        assertFalse(state.session.optBoolean("authenticated"))
        assertEquals("", activity.model.vault.read("session_cache"))
    }

    @Test
    fun refusesACallbackOfAnotherSignIn() {
        tap("Continuar com Google")
        nextBrowserUrl()
        waitForText("Conferir acesso")
        // The code has a valid 43-character length, so the state "outro" is the only reason for
        // the refusal.
        deepLink("br.com.dratarex.pay://oauth/callback#code=${"a".repeat(43)}&state=outro")
        waitForText("O retorno não corresponde ao acesso iniciado neste aparelho.")
    }
}
