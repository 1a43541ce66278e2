/*
 * Checks that the app opens on the sign-in screen and finishes loading.
 */
package br.com.dratarex.app

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startsOnTheSignInScreen() {
        waitForText("Continuar com Google")
        waitFor { state.loaded && !state.busy }
    }
}
