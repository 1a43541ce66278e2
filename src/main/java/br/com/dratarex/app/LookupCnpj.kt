/*
 * Validates a typed CPF or CNPJ and, for a valid all-digit CNPJ, fetches the company registry data
 * and merges it into the form. Eleven-character CPFs are only checked locally and never looked up.
 * The result is dropped if the document changed while waiting, and fields edited during the
 * request are left alone by merge.
 */
package br.com.dratarex.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun MerchantViewModel.lookupCnpj(value: String) {
    // Incomplete documents are ignored quietly until they reach CPF or CNPJ length.
    if (value.length !in listOf(11, 14)) return
    if (!validBusinessDocument(value)) {
        mutable.update {
            it.copy(
                documentMessage = "Confira os dígitos do documento.",
                businessFound = false,
            )
        }
        return
    }
    // CPF has passed its check digits at this point; only companies are looked up remotely.
    if (value.length == 11) {
        mutable.update {
            it.copy(
                documentMessage = "CPF válido",
                businessFound = false,
                documentLoading = false,
            )
        }
        return
    }
    // Letters pass validBusinessDocument but cannot be looked up, so only a message is shown.
    if (!value.all(Char::isDigit)) {
        mutable.update {
            it.copy(
                documentMessage = "Consulta empresarial indisponível para este formato.",
            )
        }
        return
    }
    // Snapshot of the user's edits taken before the lookup starts
    val baseline = edited.toMap()
    mutable.update { it.copy(documentMessage = "Consultando empresa…", documentLoading = true) }
    try {
        val company = repository.cnpj(value)
        // Ignore results for a document that is no longer the current one
        if (doc.value == value) {
            merge(company, baseline)
            // The code treats registry status "2" as active; any other status is shown by
            // lowercasing its label, for example "CNPJ baixada · informação cadastral".
            val active = company.optString("registration_status") == "2"
            mutable.update {
                it.copy(
                    documentMessage = if (active) {
                        "CNPJ ativo · dados preenchidos"
                    } else {
                        "CNPJ ${company.optString("registration_status_label").lowercase()} · informação cadastral"
                    },
                    businessFound = true,
                    businessActive = active,
                    documentLoading = false,
                )
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so collectLatest can cancel this lookup when a newer document arrives.
        throw error
    } catch (error: Exception) {
        if (doc.value == value) {
            mutable.update {
                it.copy(
                    documentMessage = error.message ?: "Não foi possível consultar a empresa.",
                    businessFound = false,
                    documentLoading = false,
                )
            }
        }
    }
}
