/*
 * Compose and lookup helpers for showing a bank: a logo loaded from its logo_url, a display name
 * found by account id, and a brand color parsed from hex.
 */
package br.com.dratarex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun BankLogo(bank: JSONObject?, modifier: Modifier = Modifier.size(44.dp)) {
    val path = bank?.optString("logo_url").orEmpty()
    // Both remember and LaunchedEffect are keyed on path, so a new logo URL clears the old bitmap
    // and starts a fresh load.
    val image = remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path) { image.value = BankImages.load(path) }
    // The white backing appears only once a bitmap has loaded; until then the wallet symbol sits
    // on the theme's container color.
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = if (image.value != null) Color.White else MaterialTheme.colorScheme.surfaceContainer) {
        Box(Modifier.padding(6.dp), contentAlignment = Alignment.Center) {
            val bitmap = image.value
            if (bitmap != null) Image(bitmap, bank?.optString("name"), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            else Symbol(R.drawable.ic_account_balance_wallet, bank?.optString("name"))
        }
    }
}

fun bankName(state: PayState, accountId: String): String {
    val accounts = state.dashboard.optJSONArray("accounts").rows()
    // Takes the first account whose id matches; no match or a blank name gives "Seu banco".
    val name = accounts.firstOrNull { it.optString("id") == accountId }?.optString("name").orEmpty()
    return name.ifBlank { "Seu banco" }
}

fun bankColor(bank: JSONObject): Color = runCatching {
    val value = bank.optString("brand_color")
    // Only the form #RRGGBB passes: "#1A2B3C" parses, while "#FFF" fails require and falls back to
    // the fixed default color.
    require(value.matches(Regex("#[a-fA-F0-9]{6}")))
    Color(android.graphics.Color.parseColor(value))
}.getOrDefault(Color(0xFFFF4F00))
