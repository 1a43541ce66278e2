/*
 * Keeps Pix payment records and per-payment "already handled" marks in a SecureStore as JSON
 * strings under fixed keys. rows combines saved history with the active Pix record. merge folds
 * incoming records into that set by intent_id and writes it back newest first. claim and marked
 * track whether a payment has been seen, alerted or sounded. Every store access holds one lock,
 * which is re-entrant, so merge can call rows and claim, and claim can call marked.
 */
package br.com.dratarex.app

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

object PaymentStore {
    private val lock = Any()

    fun isPix(data: JSONObject): Boolean {
        val method = data.optJSONObject("payment")?.optString("method").orEmpty()
        // Pix means a top-level method of "pix" and a nested payment.method that is missing, blank
        // or also "pix".
        return data.optString("method") == "pix" && (method.isBlank() || method == "pix")
    }

    fun rows(vault: SecureStore): List<JSONObject> = synchronized(lock) {
        // Missing or unparsable history counts as empty.
        val saved = runCatching { JSONArray(vault.read("payments_history")) }.getOrElse { JSONArray() }
        val merged = (0 until saved.length()).mapNotNull { saved.optJSONObject(it) }.toMutableList()
        val active = runCatching { JSONObject(vault.read("pix_active")) }.getOrElse { JSONObject() }
        // The active record is added only when history lacks its intent_id, so it appears once.
        if (active.has("intent_id") && merged.none { it.optString("intent_id") == active.optString("intent_id") }) merged.add(active)
        merged.filter(::isPix)
    }

    fun pending(data: JSONObject): Boolean {
        val status = data.optJSONObject("payment")?.optString("status").orEmpty()
        // With expires_at 10:00 the payment is still pending at 10:01:59 and no longer pending at
        // 10:02:01.
        val expires = runCatching { OffsetDateTime.parse(data.optString("expires_at")).toInstant().toEpochMilli() }.getOrDefault(Long.MAX_VALUE)
        // Still pending up to two minutes past expiry; a missing expiry never expires.
        return data.has("intent_id") && status !in listOf("draft", "approved", "rejected", "cancelled", "refunded", "charged_back") &&
            data.optString("queue_state") !in listOf("failed", "review") && System.currentTimeMillis() - 120_000L < expires
    }

    fun merge(vault: SecureStore, incoming: List<JSONObject>, history: Boolean = false): List<JSONObject> = synchronized(lock) {
        val byId = rows(vault).associateBy { it.optString("intent_id") }.toMutableMap()
        incoming.filter(::isPix).forEach { data ->
            val id = data.optString("intent_id").takeIf(String::isNotBlank) ?: return@forEach
            // Approved payments first met while loading history are claimed for all three kinds,
            // so they never later trigger a notice, alert or sound.
            if (history && !byId.containsKey(id) && data.optJSONObject("payment")?.optString("status") == "approved") {
                claim(vault, "seen", id)
                claim(vault, "alert", id)
                claim(vault, "sound", id)
            }
            val existingStatus = byId[id]?.optJSONObject("payment")?.optString("status")
            val incomingStatus = data.optJSONObject("payment")?.optString("status")
            // An approved payment is not downgraded by a stale in-progress update.
            if (existingStatus == "approved" && incomingStatus in listOf("pending", "in_process", "authorized")) return@forEach
            byId[id] = data
        }
        // created_at is compared as text, and records without it sort last.
        val ordered = byId.values.sortedByDescending { it.optString("created_at") }
        vault.write("payments_history", JSONArray(ordered).toString())
        ordered
    }

    fun marked(vault: SecureStore, kind: String, id: String): Boolean = synchronized(lock) {
        // Any kind other than seen or alert uses the sound legacy key.
        val legacyKey = when (kind) {
            "seen" -> "payment_notified"
            "alert" -> "payment_alerted"
            else -> "payment_sound_played"
        }
        // A legacy key holding exactly this id counts as marked before the per-kind map is
        // consulted.
        if (vault.read(legacyKey) == id) true else {
            runCatching { JSONObject(vault.read("payment_marks_$kind")).has(id) }.getOrDefault(false)
        }
    }

    fun claim(vault: SecureStore, kind: String, id: String): Boolean = synchronized(lock) {
        // Returns true only for the first claim of a non-blank id, so callers act once per payment
        // and kind.
        if (id.isBlank() || marked(vault, kind, id)) return@synchronized false
        val marks = runCatching { JSONObject(vault.read("payment_marks_$kind")) }.getOrElse { JSONObject() }
        marks.put(id, true)
        vault.write("payment_marks_$kind", marks.toString())
        true
    }
}
