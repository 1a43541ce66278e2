/*
 * Draws an account profile screen in Compose: a header with a circular initial avatar, the wallet
 * name and a count of connected accounts, plus one clickable card per bank account read from a
 * JSONObject. Each card reads the keys reconnect, name, holder_name and account_type, and the
 * reconnect flag drives its status text, text colour and trailing icon together.
 */
package br.com.dratarex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun AccountProfileHeader(name: String, count: Int) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.secondaryContainer
        ) {
            Box(
                Modifier.size(80.dp),
                contentAlignment = Alignment.Center
            ) {
                // take(1) on an empty name yields an empty string, and a space stays a space, so
                // both become the fallback letter; "ana" shows "A".
                val initial = name.take(1).uppercase().ifBlank { "N" }
                Text(
                    initial,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
        // A blank name shows the Portuguese default title instead of an empty heading.
        Text(
            name.ifBlank { "Minha carteira" },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        // Only exactly 1 uses the singular form; 0 gives "0 contas conectadas" and any other value
        // is printed as it is.
        Text(
            if (count == 1) "1 conta conectada" else "$count contas conectadas",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * While busy is true the card is disabled, so tapping it does not call open.
 */
@Composable
fun BankAccountCard(account: JSONObject, busy: Boolean, open: () -> Unit) {
    // optBoolean yields false when the key is missing or not a boolean, so such accounts show as
    // connected.
    val needsAction = account.optBoolean("reconnect")
    Card(
        onClick = open,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    ) {
        // The gradient starts at the bank colour at 10% alpha and ends at the card's own container
        // colour, so the tint fades out across the row.
        Row(
            Modifier
                .background(
                    Brush.linearGradient(
                        listOf(
                            bankColor(account).copy(alpha = 0.1f),
                            MaterialTheme.colorScheme.surfaceContainerLow
                        )
                    )
                )
                .padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BankLogo(account)

            // weight(1f) gives the text column all leftover width, keeping the status symbol
            // pinned to the end.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    account.optString("name"),
                    style = MaterialTheme.typography.titleMedium
                )
                // A missing holder name falls back to a generic label, and long names are cut to
                // one ellipsized line.
                Text(
                    account.optString("holder_name").ifBlank { "Conta conectada" },
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    when {
                        needsAction -> "Reconectar"
                        account.optString("account_type") == "PJ" -> "Empresarial · conectada"
                        account.optString("account_type") == "PF" -> "Pessoal · conectada"
                        else -> "Conectada"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = if (needsAction) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The icon and its content description follow the same flag as the status text, so
            // they always agree.
            Symbol(
                if (needsAction) R.drawable.ic_info else R.drawable.ic_check_circle,
                if (needsAction) "Reconexão necessária" else "Conectada"
            )
        }
    }
}
