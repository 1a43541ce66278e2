/*
 * Asks the server to cancel the pending Pix creation attempt for the current request id. If
 * canResetPixAttempt accepts the cancelled flag and payment status, it clears both saved drafts
 * and the form state for a fresh attempt. Otherwise any returned intent goes to payment tracking.
 */
package br.com.dratarex.app

import androidx.compose.runtime.MutableState
import java.util.UUID

internal suspend fun cancelPixAttempt(
    model: PayModel,
    requestId: MutableState<String>,
    attempted: MutableState<Boolean>,
    digits: MutableState<String>,
    cartJson: MutableState<String>,
    description: MutableState<String>,
) {
    val response = model.api.call(
        "/api/android/payments/pix/cancel-attempt",
        mapOf("creation_request_id" to requestId.value),
    )
    val intent = response.optJSONObject("intent")
    // An empty status stands for a missing intent or payment.
    val status = intent?.optJSONObject("payment")?.optString("status") ?: ""
    if (canResetPixAttempt(response.optBoolean("cancelled"), status)) {
        model.vault.write("draft_pix", "")
        model.vault.write("pix_draft", "")
        attempted.value = false
        // The next attempt gets its own creation_request_id rather than reusing the cancelled one.
        requestId.value = UUID.randomUUID().toString()
        digits.value = ""
        cartJson.value = "[]"
        description.value = ""
        model.creationAttemptCancelled()
    } else if (intent != null) {
        model.trackPayment(intent)
    }
}
