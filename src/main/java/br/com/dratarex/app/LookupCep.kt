/*
 * Fills the merchant's address from a verified postal-code lookup. It snapshots the per-field edit
 * counters and calls the API. It merges the answer only if the code is still current, and fields
 * the user edits during the request are left alone by merge. If the returned street differs from
 * the one on screen, stored coordinates are dropped. Failures become the address message.
 */
package br.com.dratarex.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun MerchantViewModel.lookupCep(value: String) {
    // Partial codes do nothing; only complete eight-digit values reach the API.
    if (value.length != 8) return
    // Snapshot of the user's edits taken before the lookup starts
    val baseline = edited.toMap()
    mutable.update { it.copy(addressMessage = "Preenchendo endereço…", addressLoading = true) }
    try {
        val address = api.call(
            "/api/android/addresses/cep",
            mapOf("value" to value)
        )
        val fields = address.optJSONObject("fields")
            ?: throw IllegalStateException("Endereço não retornado.")
        // Both the verification flag and an echo of the requested code are needed; a mismatch
        // throws, and the general catch below shows this text as the message.
        require(address.optBoolean("cep_verified") && fields.optString("cep") == value) {
            "O CEP ainda não foi confirmado."
        }
        // Ignore results for a CEP that is no longer the current one
        if (cep.value == value) {
            val postal = LinkedHashMap<String, String>()
            val foundKeys = fields.keys()
            while (foundKeys.hasNext()) {
                val key = foundKeys.next()
                postal[key] = fields.optString(key)
            }
            // This is compared before merge runs, so it weighs the street the user had on screen
            // against the lookup's street, not the merged one.
            val sameStreet = sameBusinessStreet(mutable.value.fields, postal)
            merge(fields, baseline)
            mutable.update {
                it.copy(
                    // A different street invalidates any previously pinned location
                    fields = if (sameStreet) {
                        it.fields
                    } else {
                        // A different or unknown street drops the pinned coordinates and their
                        // metadata, which describe the old place.
                        it.fields.filterKeys { key -> key !in listOf("address_latitude", "address_longitude", "address_accuracy", "address_source", "address_ref") }
                    },
                    addressMessage = "Endereço preenchido. Confira o número.",
                    addressLoading = false,
                )
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (cep.value == value) {
            mutable.update {
                it.copy(
                    addressMessage = error.message ?: "Confira o endereço manualmente.",
                    addressLoading = false,
                )
            }
        }
    }
}
