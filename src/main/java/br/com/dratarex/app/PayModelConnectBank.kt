/*
 * Checks that the provider is enabled and supports PIX, requests a native-app connect, saves the
 * pending provider and returned state, then exposes the authorization URL as browserUrl.
 */
package br.com.dratarex.app

import org.json.JSONObject

internal class PayModelConnectBank(
    private val provider: JSONObject,
    private val model: PayModel,
    private val accountId: String,
) {
    suspend operator fun invoke() {
        val providerId = provider.optString("id")
        // Ids are 2 to 41 characters: a lowercase letter, then lowercase letters, digits or
        // underscores.
        require(providerId.matches(Regex("[a-z][a-z0-9_]{1,40}")))
        require(provider.optBoolean("enabled"))
        require(provider.optJSONObject("capabilities")?.optBoolean("pix") == true)
        val response = model.api.call("/api/android/banks/$providerId/connect", mapOf("launch_mode" to "native_app", "account_id" to accountId))
        model.vault.write("bank_pending", providerId)
        model.vault.write("bank_state", response.getString("state"))
        model.mutable.value = model.mutable.value.copy(browserUrl = response.getString("authorization_url"))
    }
}
