/*
 * Holds immutable state for the merchant editor: form fields, loading flags, messages, and maps of
 * stores, syncing ids and selections. canSave is derived from the busy flag and from
 * merchantSaveProblem on the fields.
 */
package br.com.dratarex.app

import org.json.JSONObject

data class MerchantState(
    val fields: Map<String, String> = emptyMap(),
    val busy: Boolean = false,
    val documentMessage: String = "",
    val addressMessage: String = "",
    val error: String = "",
    val businessFound: Boolean = false,
    val businessActive: Boolean = false,
    val documentLoading: Boolean = false,
    val addressLoading: Boolean = false,
    val locating: Boolean = false,
    val stores: Map<String, JSONObject> = emptyMap(),
    val syncing: Set<String> = emptySet(),
    val selectedStores: Map<String, String> = emptyMap(),
    val selectedPos: Map<String, String> = emptyMap(),
    val statusMessage: String = "",
    val saved: Boolean = false
) {
    /**
     * True only when nothing is busy and merchantSaveProblem returns an empty string for the
     * fields.
     */
    val canSave: Boolean get() = !busy && merchantSaveProblem(fields).isEmpty()
}
