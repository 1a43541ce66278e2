/*
 * Builds the Compose parts of the profile and settings screen: a round account photo, an account
 * card with links, a tappable setting row and a dialog for picking one option. ProfilePhoto
 * downloads the avatar through model.api only when the session has a user id and the dashboard
 * reports an avatar. It decodes the image on a background dispatcher and shows the name's initial
 * until then or on failure. LoggedProfileCard puts that photo next to the name and email from
 * state.session and sends link taps to activity.openInformation. ChoicePopup keeps its own
 * selection, which reaches apply only when Salvar is pressed.
 */
package br.com.dratarex.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ProfilePhoto(
    model: PayModel,
    state: PayState,
    modifier: Modifier = Modifier.size(64.dp),
) {
    val userId = state.session.optString("user_id")
    val avatarAvailable = state.dashboard.optBoolean("avatar_available")
    // produceState is keyed on userId and avatarAvailable, so a new session or a change in the
    // dashboard flag restarts the download. The value starts as null, so the initial shows until a
    // decoded bitmap arrives.
    val photo by produceState<ImageBitmap?>(null, userId, avatarAvailable) {
        // A blank user id or a false avatar flag ends the producer early with no request, and the
        // photo stays null.
        if (userId.isBlank() || !state.dashboard.optBoolean("avatar_available")) return@produceState
        try {
            val bytes = model.api.download("/api/android/profile/photo")
            // The bytes are decoded on Dispatchers.IO to keep that work off the composition
            // thread. Any exception thrown here or by the download falls to the generic catch
            // below.
            value = withContext(Dispatchers.IO) { decodeProfilePhoto(bytes) }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving composition or a key change really stops
            // the coroutine, instead of being swallowed by the catch-all below.
            throw error
        } catch (_: Exception) {
            // Without a photo the initial of the name is shown.
        }
    }
    // The passed modifier is clipped to a circle as well as given a circular Surface shape, so the
    // cropped image follows the round outline at whatever size the caller sets.
    Surface(
        modifier = modifier.clip(CircleShape),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        // A loaded bitmap fills the circle with Crop scaling, so a non-square photo is trimmed
        // rather than stretched.
        photo?.let { loaded ->
            Image(
                bitmap = loaded,
                contentDescription = "Foto da conta conectada",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } ?: Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Takes the first character of the name and uppercases it with Locale.ROOT, so "ana"
            // gives "A". An empty name gives an empty string, and the next line shows "N" instead.
            val initial = state.session.optString("name").take(1).uppercase(Locale.ROOT)
            Text(initial.ifBlank { "N" }, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Card for the signed-in account: photo, name and email, Google sign-in note, Pix notice,
 * information links and version. When logout is null, no Sair button is drawn.
 */
@Composable
fun LoggedProfileCard(
    model: PayModel,
    activity: MainActivity,
    state: PayState,
    logout: (() -> Unit)? = null,
) {
    OutlinedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                ProfilePhoto(model, state)
                // weight(1f) gives the text column the width left beside the photo, so a long name
                // or email wraps to two lines and then ends with an ellipsis.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(state.session.optString("name"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(state.session.optString("email"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Image(painterResource(R.drawable.google_g), "Google", Modifier.size(20.dp))
                Text("Conta conectada com Google", style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Image(
                    painter = painterResource(R.drawable.banco_central),
                    contentDescription = "Banco Central do Brasil",
                    modifier = Modifier.width(82.dp).height(46.dp),
                )
                Text(
                    "Tecnologia Pix criada pelo Banco Central",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Each pair maps a button label to the path passed to activity.openInformation.
            // FlowRow moves buttons to a new line when the three do not fit in one row.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf("Política de privacidade" to "/privacidade", "Termos de uso" to "/termos", "Sobre" to "/sobre")
                    .forEach { (label, path) ->
                        TextButton(
                            onClick = { activity.openInformation(path) },
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                        ) { Text(label, style = MaterialTheme.typography.labelMedium) }
                    }
            }
            Text("DratarexPay · 3.2.13", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The Sair button calls the given callback directly and is tinted with the error
            // color.
            logout?.let {
                OutlinedButton(
                    onClick = it,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    Text("Sair")
                }
            }
        }
    }
}

/**
 * The whole row is clickable, not only the arrow. The icon is a resource id drawn by Symbol with a
 * null description, so the title text carries the meaning.
 */
@Composable
fun SettingRow(title: String, value: String, icon: Int, onClick: () -> Unit) = ListItem(
    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    headlineContent = { Text(title) }, supportingContent = { Text(value) },
    leadingContent = { Symbol(icon, null) },
    trailingContent = { Text("›") },
    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
)

/**
 * Each option is a pair of stored value and shown label, and current seeds the selected value.
 * When preview is given, it lets the user hear an option before saving.
 */
@Composable
fun ChoicePopup(title: String, subtitle: String, options: List<Pair<String, String>>, current: String, close: () -> Unit, apply: (String) -> Unit, preview: ((String) -> Unit)? = null) {
    // remember has no keys, so the selection keeps the user's pick while the dialog stays in
    // composition, even if current changes meanwhile.
    var selection by remember { mutableStateOf(current) }
    // Salvar calls apply with the selection and then close. Cancelar and outside dismissal only
    // call close, which drops the pick. The list is capped at 360 dp and scrolls. Tapping the row
    // or its radio button selects it. The volume button appears only when preview is set and the
    // value is not "silent", and it plays that value without changing the selection.
    AlertDialog(onDismissRequest = close, title = { Text(title) }, confirmButton = { TextButton({ apply(selection); close() }) { Text("Salvar") } }, dismissButton = { TextButton(close) { Text("Cancelar") } }, text = { Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant); options.forEach { (value, label) -> Row(Modifier.fillMaxWidth().clickable { selection = value }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) { RadioButton(selection == value, { selection = value }); Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge); if (preview != null && value != "silent") IconButton({ preview(value) }) { Symbol(R.drawable.ic_volume_up, "Ouvir $label") } } } } })
}
