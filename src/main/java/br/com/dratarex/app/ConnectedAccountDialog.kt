/*
 * Shows a dialog for one connected bank account described by a JSON object, reading flags from
 * PayState and sending every action to PayModel. While the local confirmation flag is set, a
 * confirmation AlertDialog is composed in place of the main dialog. Otherwise a custom-width
 * Dialog shows a scrolling body and a fixed bottom row. When state.bankDisconnectingId equals this
 * account's id, the Pix button becomes a spinner and the dialog cannot be dismissed. The busy flag
 * disables most actions while other work runs.
 */
package br.com.dratarex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

/**
 * The account must have an "id" entry; every other field is read with opt accessors, so a missing
 * field becomes an empty string or false.
 */
@Composable
fun ConnectedAccountDialog(
    model: PayModel,
    state: PayState,
    account: JSONObject,
) {
    // getString throws a JSONException when "id" is absent, so this composable cannot show an
    // account that has no id.
    val accountId = account.getString("id")
    // optString returns an empty string for a missing name, so a missing or all-space name shows
    // as "Seu banco".
    val bankName = account.optString("name").ifBlank { "Seu banco" }
    // This is true only while the model's in-flight disconnect targets this account, not while
    // another account is being disconnected.
    val disconnecting = state.bankDisconnectingId == accountId
    // Keyed by accountId, so the flag survives recreation but starts false again when a different
    // account is passed in.
    var confirmDisconnect by rememberSaveable(accountId) { mutableStateOf(false) }

    // Confirming clears the flag before calling disconnectBank, so the main dialog returns and can
    // show the spinner once state reports the disconnect.
    if (confirmDisconnect) {
        AlertDialog(
            onDismissRequest = { confirmDisconnect = false },
            title = { Text("Desconectar $bankName?") },
            text = { Text("A conta do banco $bankName será desconectada do DratarexPay. Deseja continuar?") },
            dismissButton = {
                TextButton(onClick = { confirmDisconnect = false }) { Text("Cancelar") }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDisconnect = false
                        model.disconnectBank(accountId)
                    },
                    enabled = !state.busy,
                ) { Text("Desconectar") }
            },
        )
        // Returning here keeps the main Dialog out of composition, so the two dialogs are never
        // stacked.
        return
    }

    val configuration = LocalConfiguration.current
    // Screens shorter than 500dp shrink the action tile from 176 to 132dp and its icon from 144 to
    // 100dp.
    val compact = configuration.screenHeightDp < 500
    // Turning off the platform default width lets the Surface below choose its own width, and back
    // press or an outside tap cannot close the dialog mid-disconnect.
    Dialog(
        onDismissRequest = { model.dismissAccount() },
        properties = DialogProperties(
            dismissOnBackPress = !disconnecting,
            dismissOnClickOutside = !disconnecting,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Padding is applied before widthIn, so the 24dp margins sit outside the 420dp cap; on a
        // 360dp-wide screen the surface is 312dp wide.
        Surface(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            tonalElevation = 6.dp,
        ) {
            // The height cap is the screen height minus 48, but never below 200: 640 gives 592dp
            // and 220 gives 200dp.
            Column(
                modifier = Modifier
                    .heightIn(max = (configuration.screenHeightDp - 48).coerceAtLeast(200).dp)
                    .padding(20.dp)
            ) {
                // With fill = false this column takes only the height it needs but can shrink and
                // scroll, so the bottom button row stays on screen.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                Text("Conta conectada", style = MaterialTheme.typography.titleLarge)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BankLogo(account, Modifier.size(52.dp))
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(bankName, style = MaterialTheme.typography.titleMedium)
                        // The holder line is left out entirely when the name is missing or blank.
                        account.optString("holder_name").takeIf { it.isNotBlank() }?.let {
                            Text(it, style = MaterialTheme.typography.bodyMedium)
                        }
                        // The reconnect flag picks both the label and the error or primary colour.
                        Text(
                            text = if (account.optBoolean("reconnect")) "Reconexão necessária" else "Conectada",
                            color = if (account.optBoolean("reconnect")) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                if (disconnecting) {
                    // The box uses the same size as the button it replaces, so the layout does not
                    // jump when a disconnect starts.
                    Box(Modifier.size(if (compact) 132.dp else 176.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(48.dp))
                    }
                    Text("Desconectando $bankName…", style = MaterialTheme.typography.titleMedium)
                } else {
                    // The charge can be started only when the account is marked receivable and no
                    // other work is running.
                    FilledTonalButton(
                        onClick = { model.receiveFromAccount(accountId) },
                        enabled = account.optBoolean("receivable") && !state.busy,
                        modifier = Modifier.size(if (compact) 132.dp else 176.dp),
                        shape = RoundedCornerShape(24.dp),
                        contentPadding = PaddingValues(16.dp)
                    ) {
                        Symbol(
                            R.drawable.ic_qr_code_2,
                            "Gerar cobrança Pix com $bankName",
                            Modifier.size(if (compact) 100.dp else 144.dp),
                        )
                    }
                    Text("Gerar cobrança Pix", style = MaterialTheme.typography.titleMedium)
                    // If no provider's id equals the account's "provider" field, the reconnect
                    // click does nothing.
                    if (account.optBoolean("reconnect")) {
                        TextButton(
                            onClick = {
                                // Restart the connection with the provider this account belongs to
                                state.dashboard.optJSONArray("providers").rows()
                                    .firstOrNull { it.optString("id") == account.optString("provider") }
                                    ?.let { model.connectBank(it, accountId) }
                            },
                            enabled = !state.busy,
                        ) { Text("Reconectar $bankName") }
                    } else if (!account.optBoolean("receivable")) {
                        // This note appears only for accounts that do not need reconnecting but
                        // still cannot receive Pix.
                        Text(
                            "Esta conta ainda não está disponível para receber Pix.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Only error-kind messages are shown here, so other message kinds do not appear in
                // this dialog.
                if (state.messageKind == "error" && state.message.isNotBlank()) {
                    Text(state.message, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium)
                }
            }
                // This row sits outside the scrolling column, so Fechar and the disconnect icon
                // stay visible however long the body is.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled while disconnecting, matching the back-press and outside-tap
                    // settings on the Dialog.
                    TextButton(
                        onClick = { model.dismissAccount() },
                        enabled = !disconnecting,
                    ) { Text("Fechar") }
                    Spacer(Modifier.weight(1f))
                    // Tapping only raises the confirmation flag; the model is called from the
                    // confirmation dialog's button.
                    IconButton(
                        onClick = { confirmDisconnect = true },
                        enabled = !state.busy,
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                    ) {
                        Symbol(R.drawable.ic_logout, "Desconectar $bankName", Modifier.size(28.dp))
                    }
                }
            }
        }
    }
}
