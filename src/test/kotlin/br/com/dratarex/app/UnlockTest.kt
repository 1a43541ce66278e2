/*
 * Covers both unlock paths. A PIN created on the first sign-in must still unlock after logging out
 * and signing in again, and a wrong PIN must be refused with a message. Biometric unlock must
 * record the enrolled device key for the signed-in user. Logging out must then clear that record
 * and remove the dratarex_biometric key from the keystore.
 */
package br.com.dratarex.app

import br.com.dratarex.stubs.DeviceStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UnlockTest : AppTest() {
    @Test
    fun createdPinUnlocksAgainAfterSigningInAnewAndAWrongOneIsRefused() {
        signIn()
        unlock("246810")
        waitFor { state.screen == "Receber" && state.dashboard.optJSONArray("accounts") != null && !state.busy }
        activity.model.logout()
        waitForText("Continuar com Google")
        signIn()
        tap("Entrar")
        tap("Entrar com meu PIN")
        typePin("111111")
        tap("Entrar")
        waitForText("PIN incorreto. Tente novamente.")
        typePin("246810")
        tap("Entrar")
        waitFor { state.session.optBoolean("unlocked") && state.screen == "Receber" }
    }

    @Test
    fun unlocksWithBiometricsAndTheEnrolledKey() {
        signIn()
        tap("Usar biometria ou senha")
        waitFor { activity.supportFragmentManager.fragments.any { it.tag == "androidx.biometric.BiometricFragment" } }
        // Completes the prompt as if a biometric matched and runs the main looper, so the app gets
        // its success callback with the CryptoObject it passed.
        DeviceStandIns.succeedBiometric(activity)
        waitFor { state.session.optBoolean("unlocked") && state.dashboard.length() > 0 }
        assertEquals(state.session.optString("user_id"), activity.model.vault.read("device_key_user"))
        waitFor { !state.busy }
        activity.model.logout()
        waitFor { activity.model.vault.read("device_key_user").isEmpty() }
        // After logout, the alias dratarex_biometric must no longer resolve to a key in the
        // in-memory keystore.
        assertTrue(java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey("dratarex_biometric", null) == null)
    }
}
