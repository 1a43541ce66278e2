/*
 * Loads PIX payment history, yielding null for unauthenticated sessions or failed calls.
 */
package br.com.dratarex.app

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal class PayModelHistoryRequest(
    private val session: JSONObject,
    private val model: PayModel,
) {
    suspend operator fun invoke(): JSONObject? {
        // No request is made unless authenticated is true.
        if (!session.optBoolean("authenticated")) return null
        return try {
            model.api.call("/api/android/payments/history?method=pix")
        } catch (error: CancellationException) {
            // Rethrown so cancellation isn't swallowed as null.
            throw error
        } catch (_: Exception) {
            null
        }
    }
}
