/*
 * Fetches the bootstrap JSON, yielding null when the call fails or takes over four seconds.
 */
package br.com.dratarex.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

internal class PayModelBootstrapRequest(private val model: PayModel) {
    suspend operator fun invoke(): JSONObject? = try {
        withTimeoutOrNull(4_000L) { model.api.call("/api/android/bootstrap") }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of becoming null.
        throw error
    } catch (_: Exception) {
        null
    }
}
