/*
 * Builds the settings page as a composable that copies saved preferences from model.vault into
 * remembered state once, then writes each change straight back so the vault and the switches
 * agree. The status-bar switch goes through a notification-permission request on API 33 and later,
 * and its final position is whatever NativeDevice.notification reports. The floating-button switch
 * turns on only when FloatingAccessService starts; otherwise the system overlay page opens. A
 * popup chooses the payment sound, saving on selection and playing previews in the screen's
 * coroutine scope.
 */
package br.com.dratarex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/** "Ajustes": the signed-in profile, payment sound, status-bar shortcut, floating button, permissions and theme. */
@Composable
fun SettingsScreen(model: PayModel, activity: MainActivity, state: PayState, dark: Boolean) {
    val scope = rememberCoroutineScope()
    // Each pair maps the key stored under payment_sound to the label shown, so a saved bell
    // appears as Sino.
    val sounds = listOf("silent" to "Silencioso", "soft" to "Suave", "digital" to "Digital", "bell" to "Sino")
    // An unset or blank value falls back to soft; remember keeps this first read across
    // recompositions.
    var sound by remember { mutableStateOf(model.vault.read("payment_sound").ifBlank { "soft" }) }
    var choosing by remember { mutableStateOf(false) }
    // Only the exact value on turns the switch on, so a key never written reads as off.
    var shortcut by remember { mutableStateOf(model.vault.read("status_shortcut") == "on") }
    var floating by remember { mutableStateOf(model.vault.read("floating_access") == "on") }
    // The switch follows what NativeDevice could post: off when notifications are not allowed.
    fun statusShortcut(on: Boolean) {
        shortcut = NativeDevice.notification(activity, on)
        model.vault.write("status_shortcut", if (shortcut) "on" else "off")
    }
    // The grant result is not checked: statusShortcut(true) tries anyway, and a refusal leaves the
    // switch off through NativeDevice's answer.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { statusShortcut(true) }
    Page("Ajustes") {
        LoggedProfileCard(model, activity, state) { model.logout() }
        // Tapping only opens the sound popup; nothing is saved until a choice is made in it.
        SettingRow("Som do recebimento", sounds.first { it.first == sound }.second, R.drawable.ic_volume_up) { choosing = true }
        // Asks for POST_NOTIFICATIONS only when turning on, on API 33 or later, without the grant;
        // every other case posts or removes the shortcut at once.
        ListItem(
            headlineContent = ComposableSingletonsPayUi.statusBarTitle,
            supportingContent = ComposableSingletonsPayUi.statusBarDescription,
            trailingContent = { Switch(shortcut, null) },
            modifier = Modifier.toggleable(shortcut) { on ->
                if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) notifications.launch(Manifest.permission.POST_NOTIFICATIONS) else statusShortcut(on)
            },
        )
        ListItem(
            headlineContent = ComposableSingletonsPayUi.floatingButtonTitle,
            supportingContent = ComposableSingletonsPayUi.floatingButtonDescription,
            trailingContent = { Switch(floating, null) },
            modifier = Modifier.toggleable(floating) { on ->
                if (!on) FloatingAccessService.stop(activity)
                // Without the overlay permission the system's page for it opens; the switch stays off.
                if (on && !FloatingAccessService.start(activity)) {
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")))
                } else {
                    // Reached when turning off, with the service already stopped just above, or
                    // when the start succeeded.
                    floating = on
                    model.vault.write("floating_access", if (on) "on" else "off")
                }
            },
        )
        // The icon shows the mode a tap switches to, the light-mode icon while dark.
        SettingRow("Tema", if (dark) "Escuro" else "Claro", if (dark) R.drawable.ic_light_mode else R.drawable.ic_dark_mode) { activity.toggleTheme() }
        // Opens the system page for this app, where the user manages its permissions.
        OutlinedButton(
            { activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))) },
            Modifier.fillMaxWidth(),
            content = ComposableSingletonsPayUi.androidPermissionsButtonLabel,
        )
    }
    if (choosing) ChoicePopup(
        "Som do recebimento", "Toca quando um Pix é confirmado.", sounds, sound, { choosing = false },
        { sound = it; model.vault.write("payment_sound", it) },
        preview = { scope.launch { runCatching { playPaymentSound(activity, it, preview = true) } } },
    )
}
