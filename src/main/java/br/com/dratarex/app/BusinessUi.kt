package br.com.dratarex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** "Meu negócio": the merchant's profile, address, service apps and bank stores, and the catalog. */
@Composable
fun BusinessScreen(model: PayModel, activity: MainActivity, state: PayState) {
    val merchant = state.dashboard.optJSONObject("merchant") ?: JSONObject()
    val editor = model.businessEditor(
        merchant.keys().asSequence().associateWith { key ->
            if (key == "service_apps") merchant.optJSONArray(key)?.toString() ?: "[]" else merchant.optString(key)
        } + ("revision" to state.dashboard.optInt("merchant_revision").toString()),
    )
    val business by editor.state.collectAsState()
    val fields = business.fields
    val scope = rememberCoroutineScope()
    val failure = remember(editor) { LocationFailureHandler(editor) }
    var editing by remember { mutableStateOf(false) }
    var form by remember { mutableStateOf<NativeForm?>(null) }
    fun locate() {
        editor.beginLocation()
        val manager = activity.getSystemService(LocationManager::class.java)
        val fix = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.elapsedRealtimeNanos }
        if (fix == null || !usableBusinessLocation((SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos) / 1_000_000, fix.accuracy)) {
            failure("Não há uma localização recente e precisa do aparelho. Preencha o endereço pelo CEP.")
        } else editor.location(fix.latitude, fix.longitude, fix.accuracy)
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) locate() else failure("Permita o acesso à localização para preencher o endereço por ela.")
    }
    val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    Page("Meu negócio") {
        Panel("Cadastro e endereço") {
            if (!editing) {
                Text(fields["name"].orEmpty().ifBlank { "Negócio sem nome" }, style = MaterialTheme.typography.titleSmall)
                listOf("street", "number", "district", "city", "state").mapNotNull { fields[it]?.ifBlank { null } }.joinToString(", ")
                    .takeIf(String::isNotBlank)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                OutlinedButton({ editing = true }, content = ComposableSingletonsPayUi.editProfileButtonLabel)
            } else {
                listOf(
                    "name" to "Nome do negócio", "document" to "CPF ou CNPJ", "cep" to "CEP", "street" to "Rua", "number" to "Número",
                    "complement" to "Complemento", "district" to "Bairro", "city" to "Cidade", "state" to "UF",
                ).forEach { (key, label) ->
                    OutlinedTextField(
                        fields[key].orEmpty(), { editor.edit(key, it) }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
                        visualTransformation = if (key == "document" || key == "cep") BusinessMask(if (key == "cep") "cep" else "cpf/cnpj") else VisualTransformation.None,
                        keyboardOptions = if (key == "cep") KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
                    )
                    if (key == "document") Progress(business.documentMessage, business.documentLoading)
                    if (key == "cep") Progress(business.addressMessage, business.addressLoading)
                }
                OutlinedButton(
                    {
                        if (locationPermissions.any { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) locate()
                        else permission.launch(locationPermissions)
                    },
                    enabled = !business.locating,
                ) { Symbol(R.drawable.ic_location_on, null, Modifier.size(18.dp)); Text("Usar minha localização") }
            }
        }
        Panel("Apps em que você atende") {
            val apps = JSONArray(fields["service_apps"] ?: "[]").let { array -> List(array.length(), array::getString) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    Triple("99", "99", R.drawable.service_99), Triple("ifood", "iFood", R.drawable.service_ifood),
                    Triple("indrive", "inDrive", R.drawable.service_indrive), Triple("keeta", "Keeta", R.drawable.service_keeta),
                    Triple("uber", "Uber", R.drawable.service_uber),
                ).forEach { (id, name, logo) ->
                    FilterChip(id in apps, { editor.serviceApp(id) }, { Text(name) }, leadingIcon = { Image(painterResource(logo), null, Modifier.size(20.dp)) })
                }
            }
        }
        Progress(business.statusMessage, business.locating)
        if (business.error.isNotBlank()) Text(business.error, color = MaterialTheme.colorScheme.error)
        Button({ scope.launch { saveMerchant(editor, model) } }, Modifier.fillMaxWidth(), enabled = !business.busy) { Text("Salvar") }
        state.dashboard.optJSONArray("accounts").rows().forEach { account ->
            val id = account.optString("id")
            LaunchedEffect(id) { editor.synchronize(id) }
            Panel(account.optString("name")) {
                if (id in business.syncing) LinearProgressIndicator(Modifier.fillMaxWidth())
                val stores = business.stores[id]?.optJSONArray("stores").rows()
                val store = stores.firstOrNull { it.optString("id") == business.selectedStores[id] }
                if (stores.isNotEmpty()) Text("Loja", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    stores.forEach { FilterChip(business.selectedStores[id] == it.optString("id"), { editor.selectStore(id, it.optString("id")) }, { Text(it.optString("name")) }) }
                }
                store?.optJSONArray("pos").rows().takeIf { it.isNotEmpty() }?.let { pos ->
                    Text("Caixa", style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        pos.forEach { FilterChip(business.selectedPos[id] == it.optString("id"), { editor.selectPos(id, it.optString("id")) }, { Text(it.optString("name")) }) }
                    }
                }
                OutlinedTextField(
                    fields["pos_name:$id"] ?: business.stores[id]?.optString("pos_name").orEmpty(), { editor.edit("pos_name:$id", it) },
                    Modifier.fillMaxWidth(), label = { Text("Nome do caixa") }, singleLine = true,
                )
                var update by remember(id) { mutableStateOf(false) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(update, { update = it })
                    Text("Atualizar a loja no banco com estes dados", style = MaterialTheme.typography.bodyMedium)
                }
                Button({ editor.configure(id, update) }, enabled = !business.busy, content = ComposableSingletonsCollectionUi.configureStoreButtonText)
            }
        }
        Panel("Catálogo") {
            val items = state.dashboard.optJSONArray("catalog").rows()
            val price = { item: JSONObject -> money(item.optString("price")) }
            val catalogForm = { title: String, initial: Map<String, String> ->
                NativeForm(
                    title, "catalog",
                    listOf(
                        NativeField("name", "Nome"), NativeField("kind", "Tipo", "choice", listOf("product" to "Produto", "service" to "Serviço")),
                        NativeField("price", "Preço", "money"), NativeField("fixed_price", "Preço fixo na cobrança", "switch"),
                    ),
                    initial,
                )
            }
            items.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(item.optString("name"), style = MaterialTheme.typography.titleSmall)
                        Text((if (item.optString("kind") == "service") "Serviço · " else "Produto · ") + price(item), style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(
                        {
                            form = catalogForm(
                                "Editar item",
                                listOf("id", "name", "kind", "price").associateWith { item.optString(it) } + ("fixed_price" to item.optBoolean("fixed_price").toString()),
                            )
                        },
                        content = ComposableSingletonsPayUi.editButtonLabel,
                    )
                    TextButton({ model.submit("catalog/${item.optString("id")}/remove") }, enabled = !state.busy, content = ComposableSingletonsPayUi.removeButtonLabel)
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ form = catalogForm("Novo item", mapOf("kind" to "product", "fixed_price" to defaultFixedPrice("product").toString())) }) {
                    Symbol(R.drawable.ic_add, null, Modifier.size(18.dp)); Text("Novo item")
                }
                if (items.isNotEmpty()) OutlinedButton(
                    {
                        val text = items.joinToString("\n") { "${it.optString("name")} — ${price(it)}" }
                        activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
                    },
                    content = ComposableSingletonsPayUi.shareCatalogButtonLabel,
                )
            }
        }
    }
    form?.let { NativeFormDialog(it, { form = null }) { values -> model.submit(it.route, values) } }
}

/** A message line with a small spinner while its lookup runs. */
@Composable
private fun Progress(message: String, loading: Boolean) {
    if (message.isBlank() && !loading) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (loading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        Text(message, style = MaterialTheme.typography.bodySmall)
    }
}

/** A NativeForm as a dialog: text, choice, money (a decimal kept from typed cents) and switch ("true"/"false") fields. */
@Composable
private fun NativeFormDialog(form: NativeForm, close: () -> Unit, save: (Map<String, String>) -> Unit) {
    val values = remember(form) { mutableStateMapOf<String, String>().apply { putAll(form.initial) } }
    AlertDialog(
        onDismissRequest = close, title = { Text(form.title) },
        confirmButton = { TextButton({ save(values.toMap()); close() }) { Text("Salvar") } },
        dismissButton = { TextButton(close) { Text("Cancelar") } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                form.fields.forEach { field ->
                    val value = values[field.key].orEmpty()
                    when (field.kind) {
                        "choice" -> Column {
                            Text(field.label, style = MaterialTheme.typography.labelLarge)
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                field.choices.forEach { (choice, label) ->
                                    FilterChip(value == choice, {
                                        values[field.key] = choice
                                        // A product keeps its price on the charge by default; a service does not.
                                        if (field.key == "kind") values["fixed_price"] = defaultFixedPrice(choice).toString()
                                    }, { Text(label) })
                                }
                            }
                        }
                        "switch" -> Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(field.label, Modifier.weight(1f))
                            Switch(value == "true", { values[field.key] = it.toString() })
                        }
                        "money" -> {
                            val shown = CatalogPrice.display(CatalogPrice.fromDecimal(value))
                            OutlinedTextField(
                                TextFieldValue(shown, TextRange(shown.length)), { values[field.key] = CatalogPrice.decimal(CatalogPrice.digits(it.text)) },
                                Modifier.fillMaxWidth(), label = { Text(field.label) }, prefix = { Text("R$ ") }, singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            )
                        }
                        else -> NativeInput(value, { values[field.key] = it }, Modifier.fillMaxWidth(), label = { Text(field.label) }, singleLine = true)
                    }
                }
            }
        },
    )
}
