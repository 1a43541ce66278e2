/*
 * Shows a paged, filterable list of received payments from the ledger endpoint, with a detail
 * dialog for the tapped entry and a receipt dialog for approved ones. Filter choices are kept in
 * rememberSaveable state. Fetched rows, the paging cursor and the dialog targets are kept in plain
 * remember state, so after recreation the filters survive and the effect fetches the first page
 * again with them. load builds its request from query(), or from the saved parameter string when
 * appending, then updates entries, offset and hasMore from the response. Period chips and date
 * pickers only rewrite from and to; nothing is fetched until the apply button is pressed, apart
 * from the one automatic load.
 */
package br.com.dratarex.app

import android.app.DatePickerDialog
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject

/**
 * Draws the statement page and its dialogs; every request passes through load, which returns at
 * once while state.busy is true.
 */
@Composable
fun ProfessionalStatement(
    model: PayModel,
    activity: MainActivity,
    state: PayState
) {
    // A non-null id makes the receipt dialog appear; its dismiss callback sets this back to null,
    // which removes it.
    var receiptId by remember { mutableStateOf<String?>(null) }
    receiptId?.let { id ->
        ReceiptShareDialog(model, activity, state, id) { receiptId = null }
    }

    // Recomputed on each recomposition, but the rememberSaveable initialisers below read it only
    // the first time, so stored dates stay as they are until a period or picker changes them.
    val saoPauloToday = LocalDate.now(ZoneId.of("America/Sao_Paulo"))
    var period by rememberSaveable { mutableStateOf("Dia") }
    var from by rememberSaveable { mutableStateOf(saoPauloToday.toString()) }
    var to by rememberSaveable { mutableStateOf(saoPauloToday.toString()) }
    var method by rememberSaveable { mutableStateOf("pix") }
    var brand by rememberSaveable { mutableStateOf("") }
    var amount by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf("") }
    // These hold server results and request progress; they are not saved across recreation, so
    // they start empty and false again.
    var entries by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var brands by remember { mutableStateOf(emptyList<String>()) }
    // Paging cursor taken from the last response's next_offset; a fresh query always sends 0
    // instead.
    var offset by remember { mutableStateOf(0) }
    var hasMore by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    // Set before the request runs, so the effect below starts at most one automatic load, whatever
    // its outcome.
    var attempted by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf<JSONObject?>(null) }
    var filtersVisible by rememberSaveable { mutableStateOf(false) }
    // The exact parameter string of the last completed load, reused for "load more" so that
    // filters edited but not applied do not mix into later pages.
    var filtered by remember { mutableStateOf("") }

    // Joins the six filters in a fixed order, percent-encoding each value; empty values are still
    // sent, e.g. brand= with nothing after it.
    fun query(): String {
        return listOf(
            "from" to from,
            "to" to to,
            "method" to method,
            "brand" to brand,
            "amount" to amount,
            "status" to status
        ).joinToString("&") { (key, value) ->
            "$key=${Uri.encode(value)}"
        }
    }

    // With append false this replaces the list and starts at offset 0; with append true it adds
    // the next page after the current rows.
    fun load(append: Boolean = false) {
        if (state.busy) return
        attempted = true
        // Further pages reuse the filters of the last query
        val parameters = if (append) filtered else query()
        model.operation {
            loading = true
            try {
                // If the call throws, the assignments below are skipped, so entries, filtered,
                // offset and loaded keep their previous values.
                val response = model.api.call(
                    "/api/android/ledger?$parameters&offset=${if (append) offset else 0}"
                )
                val rows = response.optJSONArray("entries").rows()
                // On append, rows go after the existing entries in the order the server returned
                // them.
                entries = if (append) entries + rows else rows
                filtered = parameters
                hasMore = response.optBoolean("has_more")
                // optInt gives 0 when next_offset is missing, and optBoolean above gives false for
                // a missing has_more, which hides the "load more" button.
                offset = response.optInt("next_offset")
                // The brand list is replaced only when the response has a brands array; otherwise
                // the previous list stays.
                response.optJSONArray("brands")?.let { array ->
                    brands = (0 until array.length()).map { array.getString(it) }
                }
                loaded = true
            } finally {
                // Runs on success and on failure, so the spinner and the "Consultando" labels
                // never stay on after the request ends.
                loading = false
            }
        }
    }

    // Keyed on state.busy, so if busy is true on first composition the effect returns early and
    // runs again once busy turns false, starting the first load then.
    LaunchedEffect(state.busy) {
        if (attempted || state.busy || loading) return@LaunchedEffect
        load()
    }

    // Sets from and to for a preset range that ends today; "Personalizado" matches no branch and
    // leaves both dates unchanged.
    fun setPeriod(next: String) {
        period = next
        when (next) {
            "Dia" -> {
                from = saoPauloToday.toString()
                to = saoPauloToday.toString()
            }

            "Semana" -> {
                // previousOrSame keeps today when it is a Monday; on a Wednesday it moves back two
                // days to that week's Monday.
                from = saoPauloToday.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()
                to = saoPauloToday.toString()
            }

            "Mês" -> {
                from = saoPauloToday.withDayOfMonth(1).toString()
                to = saoPauloToday.toString()
            }

            "Ano" -> {
                from = saoPauloToday.withDayOfYear(1).toString()
                to = saoPauloToday.toString()
            }
        }
    }

    // Opens the platform date picker on the current value and passes the chosen day, as an ISO
    // string, to onSelected.
    fun choose(current: String, onSelected: (String) -> Unit) {
        // A string that does not parse falls back to today, so the picker always opens on a valid
        // day.
        val initial = runCatching { LocalDate.parse(current) }.getOrDefault(saoPauloToday)
        DatePickerDialog(
            activity,
            { _, year, monthZeroBased, day ->
                period = "Personalizado"
                // The picker's month is zero-based, so picking March gives 2, stored here as month
                // 3; the initial value above subtracts 1 for the same reason.
                onSelected(LocalDate.of(year, monthZeroBased + 1, day).toString())
            },
            initial.year,
            initial.monthValue - 1,
            initial.dayOfMonth
        ).show()
    }

    Page("Extrato Pix") {
        TextButton(onClick = { filtersVisible = !filtersVisible }) {
            Text(
                if (filtersVisible) "Ocultar filtros" else "Filtrar período e valor"
            )
        }
        if (filtersVisible) {
            Panel("Período") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("Dia", "Semana", "Mês", "Ano", "Personalizado").forEach { choice ->
                        FilterChip(
                            selected = period == choice,
                            onClick = { setPeriod(choice) },
                            label = { Text(choice) }
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedButton(
                        onClick = { choose(from) { from = it } },
                        modifier = Modifier.weight(1f)
                    ) { Text("De ${displayDay(from)}") }
                    OutlinedButton(
                        onClick = { choose(to) { to = it } },
                        modifier = Modifier.weight(1f)
                    ) { Text("Até ${displayDay(to)}") }
                }
            }
            Panel("Filtros") {
                // Keeps only digits, dots and commas, capped at 14 characters; typing "R$ 12,50"
                // leaves "12,50", which query() sends percent-encoded.
                NativeInput(
                    amount,
                    { amount = it.filter { character -> character.isDigit() || character == '.' || character == ',' }.take(14) },
                    Modifier.fillMaxWidth(),
                    { Text("Valor exato (R$)") },
                    true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(
                        "" to "Todos os estados",
                        "approved" to "Recebidos",
                        "pending" to "Pendentes",
                        "refunded" to "Devolvidos",
                        "rejected" to "Recusados"
                    ).forEach { (value, label) ->
                        FilterChip(
                            selected = status == value,
                            onClick = { status = value },
                            label = { Text(label) }
                        )
                    }
                }
                // Applies every current filter through a fresh load; it is disabled while busy,
                // and load checks busy as well.
                Button(
                    onClick = { load() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy
                ) {
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(if (loading) "Consultando…" else "Aplicar filtros")
                }
            }
        }
        // Chooses between three messages: one while the request runs, one after a load that
        // returned nothing, and one before any load has succeeded.
        if (entries.isEmpty()) {
            Text(if (loading) "Consultando recebimentos…" else if (loaded) "Nenhum recebimento para os filtros aplicados." else "Aguardando consulta.")
        }
        entries.forEach { item ->
            val detail = item.optJSONObject("sale_details") ?: JSONObject()
            // sale_details falls back to an empty object, so fees_pending reads as false and
            // seller_net as an empty string passed to money.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = item }
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            money(item.optString("amount")),
                            style = MaterialTheme.typography.titleLarge
                        )
                        Text(item.optString("status_label"), style = MaterialTheme.typography.labelLarge)
                    }
                    Text(
                        "${item.optString("method").uppercase()} · ${item.optString("date")}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (item.optString("description").isNotBlank()) {
                        Text(
                            item.optString("description"),
                            maxLines = 2
                        )
                    }
                    // The net amount is replaced by a pending notice whenever the server flags the
                    // fees as not yet settled.
                    Text(
                        if (detail.optBoolean("fees_pending")) {
                            "Líquido: tarifas pendentes"
                        } else {
                            "Líquido: ${money(detail.optString("seller_net"))}"
                        },
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        "Ver detalhes da venda  →",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
        // Requests the next page with the parameter string and offset saved by the last load.
        if (hasMore) {
            OutlinedButton(
                onClick = { load(true) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy
            ) {
                Text("Carregar mais")
            }
        }
    }
    // The detail dialog stays open while expanded holds the tapped entry; Fechar and an outside
    // dismiss both set it back to null.
    expanded?.let { item ->
        val detail = item.optJSONObject("sale_details") ?: JSONObject()
        val technical = item.optJSONObject("technical") ?: JSONObject()

        // Amounts not yet confirmed by the bank are shown as pending
        fun JSONObject.confirmed(key: String): String {
            // A key that is missing or holds JSON null shows the pending text; any other value is
            // formatted with money.
            if (!isNull(key) && has(key)) {
                return money(optString(key))
            }
            return "Pendente de conferência"
        }

        AlertDialog(
            onDismissRequest = { expanded = null },
            confirmButton = {
                if (item.optString("status") == "approved") {
                    // Only approved entries get this button; it sets receiptId, which opens the
                    // receipt dialog at the top of the composable while this dialog stays open.
                    TextButton(
                        onClick = { receiptId = item.getString("id") },
                        enabled = !state.busy
                    ) { Text("Compartilhar recibo") }
                }
            },
            dismissButton = {
                TextButton(onClick = { expanded = null }) { Text("Fechar") }
            },
            title = { Text("Detalhes completos") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        money(item.optString("amount")),
                        style = MaterialTheme.typography.headlineMedium
                    )
                    Text("${item.optString("status_label")} · ${item.optString("date")}")
                    HorizontalDivider()
                    Text("Detalhamento exclusivo do lojista", fontWeight = FontWeight.Bold)
                    Text("Tarifa Mercado Pago: ${detail.confirmed("mercado_pago_fee")}")
                    Text("InstantProof™: ${detail.confirmed("nahagipay_fee")}")
                    Text("Líquido do lojista: ${detail.confirmed("seller_net")}")
                    Text(
                        if (detail.optBoolean("commission_confirmed")) {
                            "Comissão confirmada no Mercado Pago"
                        } else {
                            "Comissão ainda sem confirmação de split no banco"
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Shown only when the server sets reconciliation_required; a missing flag
                    // reads as false.
                    if (detail.optBoolean("reconciliation_required")) Text("Conciliação necessária: confira os valores no Mercado Pago.")
                    HorizontalDivider()
                    Text("Meio: ${item.optString("method").uppercase()}")
                    // Each technical field appears only when it is non-blank, so an entry without
                    // a transaction id shows no empty line.
                    listOf("transaction_id" to "Transação").forEach { (key, label) ->
                        technical.optString(key).takeIf { it.isNotBlank() }?.let { value ->
                            Text("$label: $value", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Text("Conferido: ${item.optString("verified_at")}", style = MaterialTheme.typography.bodySmall)
                    Text("Registro: ${item.optString("id")}", style = MaterialTheme.typography.bodySmall)
                    Text(detail.optString("notice"), style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
}

/**
 * Turns an ISO day into day/month/year form, e.g. yyyy-MM-dd becomes dd/MM/yyyy; text that does
 * not parse is returned unchanged, so the buttons never fail to render.
 */
private fun displayDay(raw: String): String {
    return runCatching {
        LocalDate.parse(raw).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    }.getOrDefault(raw)
}
