package br.com.dratarex.app

import org.json.JSONObject

data class MerchantState(
    val fields: Map<String, String> = emptyMap(),
    val busy: Boolean = false,
    val documentStatus: String = "",
    val cepStatus: String = "",
    val error: String = "",
    val companyVerified: Boolean = false,
    val companyActive: Boolean = false,
    val loadingCompany: Boolean = false,
    val loadingCep: Boolean = false,
    val loadingLocation: Boolean = false,
    val stores: Map<String, JSONObject> = emptyMap(),
    val syncing: Set<String> = emptySet(),
    val selectedStores: Map<String, String> = emptyMap(),
    val selectedPos: Map<String, String> = emptyMap(),
    val notice: String = "",
    val saved: Boolean = false
) {
    /**
     * Saving is blocked while busy or while merchantSaveProblem reports any non-empty problem for
     * the fields.
     */
    val canSave: Boolean get() = !busy && merchantSaveProblem(fields).isEmpty()
}
