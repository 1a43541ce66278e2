package br.com.dratarex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * A drawable resource in its own colours, faded as much as the content colour (a disabled
 * control's looks disabled). A described one also shows its word on the shape, readable in either
 * theme, since a placeholder shape alone does not say what it is.
 */
@Composable
fun Symbol(resId: Int, contentDescription: String?, modifier: Modifier = Modifier) {
    val alpha = LocalContentColor.current.alpha
    val shape = @Composable { Image(painterResource(resId), contentDescription, modifier, alpha = alpha) }
    if (contentDescription == null) return shape()
    BoxWithConstraints(contentAlignment = Alignment.Center) {
        shape()
        // The longest word fits on one line within three quarters of the room (a round button clips
        // its corners), at 10 sp at most and 6 sp at least.
        val style = MaterialTheme.typography.labelSmall.copy(
            fontSize = 10.sp, lineHeight = 1.1.em, letterSpacing = 0.05.em, shadow = Shadow(MaterialTheme.colorScheme.surface, blurRadius = 6f),
        )
        val measurer = rememberTextMeasurer()
        val widest = contentDescription.split(" ").maxOf { measurer.measure(it, style).size.width }.coerceAtLeast(1)
        Text(
            contentDescription,
            Modifier.alpha(alpha),
            style = style.copy(fontSize = (10f * constraints.maxWidth * 0.75f / widest).coerceIn(6f, 10f).sp),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
fun Brand(modifier: Modifier = Modifier, compact: Boolean = false) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Image(painterResource(R.drawable.dratarex_mark), null, Modifier.size(if (compact) 28.dp else 36.dp))
        Text(
            "DratarexPay",
            style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** A scrolling screen with a title. */
@Composable
fun Page(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        content()
    }
}

/** A titled card grouping part of a screen. */
@Composable
fun Panel(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
fun NativeInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    OutlinedTextField(value, onValueChange, modifier, label = label, singleLine = singleLine, keyboardOptions = keyboardOptions)
}

/** A decimal amount such as "1234.5" as pt-BR currency, "R$ 1.234,50"; text that is not a number stays as it is. */
fun money(raw: String): String = raw.toBigDecimalOrNull()?.let {
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(it).replace('\u00a0', ' ')
} ?: raw

/** Bank logos by URL, downloaded once and kept for the process. */
object BankImages {
    private val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    private val cache = ConcurrentHashMap<String, ImageBitmap>()

    /** Null for a blank path, a failed download or bytes that are not an image. */
    suspend fun load(path: String): ImageBitmap? {
        if (path.isBlank()) return null
        cache[path]?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(Request.Builder().url(path).build()).awaitResponse().use { response ->
                    if (response.isSuccessful) response.body?.bytes()?.let(::decodeProfilePhoto) else null
                }
            }.getOrNull()
        }?.also { cache[path] = it }
    }
}

/** One Pix of the history: amount, status and time; a tap opens it. */
@Composable
fun PaymentHistoryRow(model: PayModel, state: PayState, item: JSONObject) {
    val status = item.optJSONObject("payment")?.optString("status").orEmpty()
    val time = runCatching {
        OffsetDateTime.parse(item.optString("created_at")).atZoneSameInstant(ZoneId.of("America/Sao_Paulo"))
            .format(DateTimeFormatter.ofPattern("dd/MM HH:mm"))
    }.getOrDefault("")
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !state.busy) { model.openPayment(item) }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Symbol(if (status == "approved") R.drawable.ic_check_circle else R.drawable.ic_qr_code_2, null)
        Column(Modifier.weight(1f)) {
            Text(money(item.optString("amount")), style = MaterialTheme.typography.titleMedium)
            Text(
                listOf(item.optString("description"), time).filter(String::isNotBlank).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            when {
                status == "approved" -> "Recebido"
                PaymentStore.pending(item) -> "Aguardando"
                status == "cancelled" -> "Cancelado"
                else -> "Expirado"
            },
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

object WhatsappRecipient {
    /**
     * The international number for wa.me, or null. For Brazil (55) the phone must be a two-digit
     * DDD and a nine-digit mobile starting with 9; elsewhere the digits with their area code, the
     * whole number within E.164's 15 digits.
     */
    fun normalize(phone: String, country: String): String? {
        val digits = phone.filter(Char::isDigit)
        if (!country.matches(Regex("[1-9][0-9]{0,2}"))) return null
        if (country == "55") return if (digits.matches(Regex("[1-9][0-9]9[0-9]{8}"))) "55$digits" else null
        return if (digits.length >= 4 && country.length + digits.length <= 15) country + digits else null
    }
}

/** Screen of the connected bank accounts and the banks that can still be connected. */
@Composable
fun AccountsScreen(model: PayModel, state: PayState) {
    val accounts = state.dashboard.optJSONArray("accounts").rows()
    val linked = accounts.map { it.optString("provider") }.toSet()
    Page("Contas") {
        AccountProfileHeader(state.session.optString("name"), accounts.size)
        accounts.forEach { account -> BankAccountCard(account, state.busy) { model.openAccount(account.optString("id")) } }
        state.dashboard.optJSONArray("providers").rows().filter {
            canOfferBankConnection(it.optString("id"), it.optBoolean("enabled"), it.optJSONObject("capabilities")?.optBoolean("pix") == true, linked)
        }.forEach { provider ->
            Card(Modifier.fillMaxWidth().clickable(enabled = !state.busy) { model.connectBank(provider) }) {
                Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    BankLogo(provider)
                    Text("Conectar ${provider.optString("name")}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    Symbol(R.drawable.ic_add, null)
                }
            }
        }
    }
    if (state.accountId.isNotBlank()) {
        val account = accounts.firstOrNull { it.optString("id") == state.accountId }
        if (account != null) ConnectedAccountDialog(model, state, account)
        else LaunchedEffect(state.accountId) { runDismissAccount(model) }
    }
}
