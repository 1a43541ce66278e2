/*
 * UI tests of the settings screen after sign-in and unlock: the chosen sound is saved under
 * payment_sound, the status-bar switch posts and removes a notification, and the floating-button
 * switch first sends the user to the overlay permission page, then starts and stops
 * FloatingAccessService, each step checked against the vault.
 */
package br.com.dratarex.app

import android.Manifest
import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class SettingsTest : AppTest() {
    private val vault get() = activity.model.vault
    private val services get() = shadowOf(activity.application)

    private fun openSettings() {
        signIn()
        unlock()
        compose.onNodeWithContentDescription("Ajustes").performClick()
        // Waits for the permissions button so the page is drawn before any tap.
        waitForText("Permissões no Android")
    }

    @Test
    fun keepsTheChosenSoundAndPostsAndRemovesTheStatusBarShortcut() {
        openSettings()
        // The top bar's placeholder symbols show their words.
        compose.onNode(hasClickAction() and hasText("Voltar")).assertExists()
        compose.onNode(hasClickAction() and hasText("Ajustes")).assertExists()
        tap("Som do recebimento")
        tap("Sino")
        tap("Salvar")
        waitForText("Sino")
        // The label Sino is saved as bell.
        assertEquals("bell", vault.read("payment_sound"))
        // Granted ahead of time, so the switch posts directly without the permission launcher.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        tap("Barra de status")
        waitFor { notifications.allNotifications.size == 1 }
        assertEquals("on", vault.read("status_shortcut"))
        tap("Barra de status")
        waitFor { notifications.allNotifications.isEmpty() }
        assertEquals("off", vault.read("status_shortcut"))
    }

    @Test
    fun theFloatingButtonAsksForTheOverlayThenStartsAndStopsItsService() {
        openSettings()
        tap("Botão flutuante")
        // Without the overlay permission the system page opens and nothing is saved.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        // floating_access was never written, so it reads empty.
        assertEquals("", vault.read("floating_access"))
        ShadowSettings.setCanDrawOverlays(true)
        tap("Botão flutuante")
        // Drains the started-service queue to its latest entry.
        assertEquals(FloatingAccessService::class.java.name, generateSequence { services.nextStartedService }.last().component?.className)
        assertEquals("on", vault.read("floating_access"))
        tap("Botão flutuante")
        // Drains the stopped-service queue the same way.
        assertEquals(FloatingAccessService::class.java.name, generateSequence { services.nextStoppedService }.last().component?.className)
        assertEquals("off", vault.read("floating_access"))
    }
}
