/*
 * Holds the merchant form as one state flow and runs every remote step around it: document and
 * postal-code lookups, location lookup, bank sync, save and bank setup. User input goes through
 * edit, which normalises values, counts edits per key in edited and pushes document and postal
 * code into flows. Debounced collectors on those flows run lookupCnpj and lookupCep. Results
 * return through merge, which checks those counters against a snapshot taken before each request
 * so fields typed meanwhile are kept. Save sends the current revision and, on a 409 conflict,
 * refreshes it.
 */
package br.com.dratarex.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.Normalizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MerchantViewModel(
    internal val api: PayApi,
    initial: Map<String, String>,
    internal val repository: BusinessRepository = BusinessRepository(),
) : ViewModel() {
    /**
     * Initial values are used as given, except document and cep, which are normalised the way edit
     * does.
     */
    internal val mutable = MutableStateFlow(
        MerchantState(
            fields = initial + mapOf(
                "document" to documentDigits(initial["document"].orEmpty()),
                "cep" to initial["cep"].orEmpty().filter(Char::isDigit),
            ),
        ),
    )

    val state: StateFlow<MerchantState> = mutable.asStateFlow()

    /**
     * The collector in init reads this flow, so writing a new value here starts a company lookup.
     */
    internal val doc = MutableStateFlow(
        mutable.value.fields["document"].orEmpty(),
    )

    internal val cep = MutableStateFlow(
        mutable.value.fields["cep"].orEmpty(),
    )
    /**
     * Counts postal-code edits; a location request keeps the value it saw and drops its response
     * if this has changed since.
     */
    private var addressGeneration = 0L
    /**
     * Edit count per field key. Keys absent here were never edited, which synchronize relies on;
     * copies of this map serve as the baselines passed to merge.
     */
    internal val edited = mutableMapOf<String, Long>()

    init {
        viewModelScope.launch {
            // Waits 450 ms of quiet and skips repeats; collectLatest cancels a running lookup when
            // a new value arrives.
            doc.debounce(450).distinctUntilChanged().collectLatest { lookupCnpj(it) }
        }
        viewModelScope.launch {
            cep.debounce(350).distinctUntilChanged().collectLatest { lookupCep(it) }
        }
    }

    /**
     * Cancels every coroutine of this view model, including both lookup collectors, so no later
     * lookup runs.
     */
    fun viewModelScopeCancel() = viewModelScope.cancel()

    internal fun merge(result: JSONObject, baseline: Map<String, Long>) =
        mutable.update { state ->
            val fields = state.fields.toMutableMap()
            result.keys().forEach { key ->
                if (edited[key] == baseline[key]) {
                    fields[key] = result.optString(key)
                }
            }
            state.copy(
                fields = fields,
                saved = state.saved && fields == state.fields,
            )
        }.also {
            // A complete postal code that now sits in the fields goes to the cep flow, starting
            // lookupCep unless it equals the last value collected.
            result.optString("cep").takeIf { it.length == 8 }?.let { value ->
                if (mutable.value.fields["cep"] == value) cep.value = value
            }
        }

    fun edit(key: String, value: String) {
        val normalised = when (key) {
            "document" -> documentDigits(value)
            "state" -> value.uppercase().take(2)
            "cep" -> value.filter(Char::isDigit).take(8)
            else -> value
        }
        // The first edit of a key sets 1; merge baselines are compared against these counts.
        edited[key] = (edited[key] ?: 0) + 1
        mutable.update {
            it.copy(
                fields = it.fields + (key to normalised),
                error = "",
                statusMessage = "",
                saved = false,
            )
        }
        // A new document makes the previous company's registry fields meaningless, so they are
        // removed.
        if (key == "document") {
            doc.value = normalised
            mutable.update {
                it.copy(
                    fields = it.fields - listOf(
                        "legal_name",
                        "registration_status",
                        "registration_status_label",
                        "started_at",
                    ),
                )
            }
        }
        if (key == "cep") {
            // Bumped before the flow changes so a pending location response is discarded.
            addressGeneration++
            cep.value = normalised
        }
        if (key in listOf("street", "number")) {
            // address_ref depends on street and number, so changing either removes it.
            mutable.update { it.copy(fields = it.fields - "address_ref") }
        }
    }

    fun beginLocation() = mutable.update {
        it.copy(
            locating = true,
            error = "",
            statusMessage = "Obtendo a posição do aparelho…",
        )
    }

    fun locationFailure(message: String) = mutable.update {
        it.copy(
            locating = false,
            error = message,
            statusMessage = "",
        )
    }

    fun location(lat: Double, lon: Double, accuracy: Float) {
        // Bumping these counters makes CEP or company lookups that started earlier skip these keys
        // in merge; the baseline below includes the bumps, so the location result itself may write
        // them.
        listOf(
            "street",
            "district",
            "city",
            "state",
            "number",
            "complement",
            "address_source",
            "address_ref",
        ).forEach { edited[it] = (edited[it] ?: 0) + 1 }
        // Clearing through edit also bumps addressGeneration before it is captured below and sets
        // the cep flow to empty, so lookupCep returns at once.
        edit("cep", "")
        mutable.update {
            it.copy(
                fields = it.fields + mapOf(
                    "address_latitude" to lat.toString(),
                    "address_longitude" to lon.toString(),
                    "address_accuracy" to accuracy.toString(),
                    "address_source" to "location",
                ),
                locating = true,
                error = "",
                statusMessage = "Buscando o endereço pela localização…",
                saved = false,
            )
        }
        val baseline = edited.toMap()
        val generation = addressGeneration
        viewModelScope.launch {
            try {
                val response = api.call(
                    "/api/android/addresses/location",
                    mapOf(
                        "lat" to lat.toString(),
                        "lon" to lon.toString(),
                        "accuracy" to accuracy.toString(),
                    ),
                )
                // A postal code typed while waiting makes this response stale.
                if (generation != addressGeneration) return@launch
                response.optJSONObject("fields")?.let { merge(it, baseline) }
                mutable.update {
                    it.copy(
                        statusMessage = response.optString(
                            "message",
                            "Endereço preenchido. Confira o número; o CEP é opcional.",
                        ) + if (accuracy > 150) {
                            " A localização é aproximada; confira também a rua e o bairro."
                        } else {
                            ""
                        },
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                if (generation == addressGeneration) {
                    mutable.update {
                        it.copy(
                            error = cause.message
                                ?: "Não foi possível buscar o endereço. Você pode preenchê-lo e salvar manualmente.",
                        )
                    }
                }
            } finally {
                // The finally block runs on success, failure and cancellation, so locating is
                // reset on every outcome.
                mutable.update { it.copy(locating = false) }
            }
        }
    }

    fun serviceApp(id: String) {
        // service_apps holds a JSON array as text; missing or unparsable text starts from an empty
        // set. Example: ["a","b"] toggled with "a" becomes ["b"], and with "c" becomes
        // ["a","b","c"].
        val apps = runCatching {
            JSONArray(mutable.value.fields["service_apps"] ?: "[]")
                .let { array -> List(array.length(), array::getString).toMutableSet() }
        }.getOrDefault(mutableSetOf())
        if (!apps.add(id)) {
            apps.remove(id)
        }
        edit("service_apps", JSONArray(apps.toList()).toString())
    }

    /**
     * Picking a store clears that account's POS choice, so a POS picked under another store is not
     * sent to setup.
     */
    fun selectStore(account: String, id: String) = mutable.update {
        it.copy(
            selectedStores = it.selectedStores + (account to id),
            selectedPos = it.selectedPos - account,
        )
    }

    fun selectPos(account: String, id: String) = mutable.update {
        it.copy(selectedPos = it.selectedPos + (account to id))
    }

    fun synchronize(account: String) {
        // One sync per account at a time; the account leaves syncing in the finally block.
        if (account in mutable.value.syncing) return
        viewModelScope.launch {
            mutable.update { it.copy(syncing = it.syncing + account, error = "") }
            try {
                var response = api.call("/api/android/merchant/banks/$account")
                mutable.update { it.copy(stores = it.stores + (account to response)) }
                var attempts = 0
                // Polls while the server reports sync_pending, at most 10 more calls 6 seconds
                // apart, then goes on with the last response.
                while (response.optBoolean("sync_pending") && attempts < 10) {
                    delay(6_000)
                    attempts++
                    response = api.call("/api/android/merchant/banks/$account")
                    mutable.update { it.copy(stores = it.stores + (account to response)) }
                }
                val dashboard = api.call("/api/android/dashboard")
                val remote = dashboard.optJSONObject("merchant") ?: JSONObject()
                mutable.update { state ->
                    val fields = state.fields.toMutableMap()
                    remote.keys().forEach { key ->
                        if (key !in edited) {
                            // Server values fill only keys never edited that are blank on screen;
                            // service_apps is kept as JSON array text.
                            if (fields[key].orEmpty().isBlank()) {
                                fields[key] = if (key == "service_apps") {
                                    remote.optJSONArray(key)?.toString() ?: "[]"
                                } else {
                                    remote.optString(key)
                                }
                            }
                        }
                    }
                    fields["document"] = documentDigits(fields["document"].orEmpty())
                    fields["cep"] = fields["cep"].orEmpty().filter(Char::isDigit)
                    // save sends this revision back together with the fields.
                    fields["revision"] = dashboard.optInt("merchant_revision").toString()
                    state.copy(fields = fields)
                }
                // Pushing the normalised values starts lookups; distinctUntilChanged skips values
                // already collected.
                doc.value = mutable.value.fields["document"].orEmpty()
                cep.value = mutable.value.fields["cep"].orEmpty()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                mutable.update {
                    it.copy(error = cause.message ?: "Não foi possível sincronizar. Tente novamente.")
                }
            } finally {
                mutable.update { it.copy(syncing = it.syncing - account) }
            }
        }
    }

    suspend fun save(onSaved: (JSONObject) -> Unit = {}): Boolean {
        // Returns false without calling the API while another save or setup holds busy, or when
        // validation reports a problem.
        if (mutable.value.busy) return false
        val problem = merchantSaveProblem(mutable.value.fields)
        if (problem.isNotBlank()) {
            mutable.update { it.copy(error = problem) }
            return false
        }
        // The fields as they are before busy is set are what gets sent, even if the user keeps
        // typing.
        val snapshot = mutable.value.fields
        mutable.update { it.copy(busy = true, error = "") }
        return try {
            val response = api.call("/api/android/merchant", snapshot)
            val merchant = response.optJSONObject("merchant") ?: JSONObject()
            val values = mutableMapOf<String, String>()
            merchant.keys().forEach { key ->
                values[key] = if (key == "service_apps") {
                    merchant.optJSONArray(key)?.toString() ?: "[]"
                } else {
                    merchant.optString(key)
                }
            }
            mutable.update {
                it.copy(
                    fields = it.fields + values + (
                        "revision" to response.optInt("revision").toString()
                    ),
                    busy = false,
                    saved = true,
                    statusMessage = response.optString("message", "Negócio salvo."),
                )
            }
            onSaved(response)
            true
        } catch (cause: CancellationException) {
            // There is no finally block here, so busy must be cleared before rethrowing.
            mutable.update { it.copy(busy = false) }
            throw cause
        } catch (cause: Exception) {
            // On a 409 conflict the typed fields are kept and only the revision is refreshed, so
            // the next save carries the current one.
            if (cause is ApiFailure && cause.status == 409) {
                return try {
                    val dashboard = api.call("/api/android/dashboard")
                    mutable.update {
                        it.copy(
                            busy = false,
                            error = "O cadastro foi atualizado. Mantivemos seus dados digitados; confira e salve novamente.",
                            fields = it.fields + (
                                "revision" to dashboard.optInt("merchant_revision").toString()
                            ),
                        )
                    }
                    false
                } catch (refreshCause: CancellationException) {
                    mutable.update { it.copy(busy = false) }
                    throw refreshCause
                } catch (refreshCause: Exception) {
                    // If the refresh also fails, the original save error is shown, or an empty
                    // message if it had none.
                    mutable.update { it.copy(busy = false, error = cause.message.orEmpty()) }
                    false
                }
            }
            mutable.update {
                it.copy(
                    busy = false,
                    error = cause.message ?: "Não foi possível salvar. Seus dados continuam nesta tela.",
                )
            }
            false
        }
    }

    fun configure(account: String, update: Boolean) {
        viewModelScope.launch {
            // Setup runs only after a successful save, so the revision read below is the one that
            // save just stored.
            if (!save()) return@launch
            // save cleared busy on return, so it is set again for the setup call.
            mutable.update { it.copy(busy = true) }
            try {
                val revision = mutable.value.fields["revision"].orEmpty()
                // The POS name is the field "pos_name:<account>" if present, even blank; otherwise
                // the store's pos_name, with a fixed default when that is blank.
                val response = api.call(
                    "/api/android/merchant/banks/$account/setup",
                    mapOf(
                        "revision" to revision,
                        "store_id" to mutable.value.selectedStores[account].orEmpty(),
                        "pos_id" to mutable.value.selectedPos[account].orEmpty(),
                        "update_remote" to if (update) "1" else "0",
                        "pos_name" to (
                            mutable.value.fields["pos_name:$account"]
                                ?: mutable.value.stores[account]?.optString("pos_name").orEmpty()
                                    .ifBlank { "InstantProof" }
                        ),
                    ),
                )
                mutable.update {
                    it.copy(
                        stores = it.stores + (account to response),
                        statusMessage = "Loja e caixa confirmados no Mercado Pago.",
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                mutable.update {
                    it.copy(
                        error = cause.message
                            ?: "Seu perfil está salvo. Tente concluir a configuração bancária.",
                    )
                }
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }
}

// Strips accents and punctuation so addresses can be compared loosely
private fun sameBusinessStreetKey(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
    .replace(Regex("\\p{M}+"), "")
    .lowercase()
    .replace(Regex("[^a-z0-9]+"), " ")
    .trim()

// Expands a leading street-type abbreviation
private fun sameBusinessStreetName(value: String): String {
    // Example: "Av. Paulista" becomes key "av paulista" and then "avenida paulista", so it equals
    // "Avenida Paulista"; "Praça" loses its accent to become "praca".
    val words = sameBusinessStreetKey(value).split(" ").toMutableList()
    if (words.isNotEmpty()) {
        words[0] = mapOf(
            "r" to "rua",
            "av" to "avenida",
            "rod" to "rodovia",
            "tv" to "travessa",
            "pca" to "praca",
            "al" to "alameda",
        )[words[0]] ?: words[0]
    }
    return words.joinToString(" ")
}

/**
 * False whenever current street, city or state is blank, so a blank form never counts as the same
 * street; otherwise all three must match after normalising.
 */
internal fun sameBusinessStreet(current: Map<String, String>, postal: Map<String, String>): Boolean = !((current["street"] ?: "").isBlank() || (current["city"] ?: "").isBlank() || (current["state"] ?: "").isBlank()) &&
    sameBusinessStreetName(current["street"] ?: "") == sameBusinessStreetName(postal["street"] ?: "") &&
    sameBusinessStreetKey(current["city"] ?: "") == sameBusinessStreetKey(postal["city"] ?: "") &&
    sameBusinessStreetKey(current["state"] ?: "") == sameBusinessStreetKey(postal["state"] ?: "")

/**
 * Example: "12.345.678/0001-95" becomes "12345678000195"; letters are kept, uppercased, and
 * anything past 14 characters is cut.
 */
internal fun documentDigits(value: String): String = value.filter { it.isLetterOrDigit() }.uppercase().take(14)

internal fun validBusinessDocument(value: String): Boolean {
    val document = documentDigits(value)
    // Rejects other lengths and strings of one repeated character, such as eleven zeros, whose
    // check digits would pass the arithmetic below.
    if (document.length !in listOf(11, 14) || document.toSet().size < 2) return false
    // CPF: two modulo-11 check digits
    if (document.length == 11) {
        if (!document.all(Char::isDigit)) return false
        // For size 9 the first nine digits are weighted 10 down to 2, and for size 10 the first
        // ten are weighted 11 down to 2. Example: a sum of 295 gives 2950 % 11 = 2, so the tenth
        // digit must be 2; a remainder of 10 counts as 0.
        return listOf(9, 10).all { size ->
            val remainder = document.take(size)
                .mapIndexed { index, digit -> (digit - '0') * (size + 1 - index) }
                .sum() * 10 % 11
            (if (remainder == 10) 0 else remainder) == document[size] - '0'
        }
    }
    // CNPJ: only the two check digits must be numeric
    if (document.takeLast(2).any { !it.isDigit() }) return false
    // Each character counts as its code minus '0', so a letter such as 'A' weighs 17. The first
    // list checks the digit at index 12; the second also weighs that digit and checks index 13. A
    // remainder below 2 gives 0, otherwise 11 minus the remainder.
    val patterns = listOf(listOf(5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2), listOf(6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2))
    return patterns.withIndex().all { pattern ->
        val remainder = pattern.value.mapIndexed { index, weight -> (document[index] - '0') * weight }
            .sum() % 11
        (if (remainder < 2) 0 else 11 - remainder) == document[pattern.index + 12] - '0'
    }
}

/**
 * Returns the first problem in the order name, document, postal code, or an empty string when
 * saving may proceed; document and postal code may be left blank.
 */
fun merchantSaveProblem(fields: Map<String, String>): String = when {
    fields["name"].isNullOrBlank() -> "Informe o nome do negócio para salvar."
    !fields["document"].isNullOrBlank() && !validBusinessDocument(fields["document"].orEmpty()) ->
        "Confira o CPF ou CNPJ: os dígitos do documento precisam ser válidos."
    !fields["cep"].isNullOrBlank() && fields["cep"]?.length != 8 ->
        "Complete os oito dígitos do CEP ou deixe o endereço para depois."
    else -> ""
}
