/*
 * Holds one Google sign-in started on this device, storing its state, PKCE verifier and deadline
 * as strings through the given read and write functions. After begin, either complete polls the
 * server or exchange sends a returned code, and a success clears the stored values. Only complete
 * checks the deadline, and it also clears them once that has passed. A mutex keeps complete and
 * exchange from running at the same time.
 */
package br.com.dratarex.app

import java.security.MessageDigest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PendingGoogleLogin(
    private val read: (String) -> String,
    private val write: (String, String) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val mutex = Mutex()
    val pending: Boolean get() = read("state").isNotBlank() && read("pkce").isNotBlank()
    // The pending login expires 15 minutes after it was started.
    fun begin(state: String, verifier: String) { write("pkce", verifier); write("login_deadline", (now() + 900_000).toString()); write("state", state) }
    fun clear() { write("state", ""); write("pkce", ""); write("login_deadline", "") }
    suspend fun complete(call: suspend (String, Map<String, String>) -> Boolean): LoginProgress = mutex.withLock {
        if (!pending) return@withLock LoginProgress.NONE
        // A missing or unreadable deadline counts as 0, so it is treated as expired.
        if ((read("login_deadline").toLongOrNull() ?: 0L) <= now()) { clear(); return@withLock LoginProgress.EXPIRED }
        if (call("/api/android/login/complete", mapOf("state" to read("state"), "verifier" to read("pkce")))) { clear(); LoginProgress.AUTHENTICATED } else LoginProgress.PENDING
    }
    suspend fun exchange(code: String, state: String, call: suspend (String, Map<String, String>) -> Boolean): LoginProgress = mutex.withLock {
        if (!pending) return@withLock LoginProgress.NONE
        // A state mismatch throws IllegalArgumentException instead of returning a progress value.
        require(MessageDigest.isEqual(state.toByteArray(), read("state").toByteArray())) { "O retorno não corresponde ao acesso iniciado neste aparelho." }
        require(Regex("[A-Za-z0-9_-]{43}").matches(code)) { "O código de retorno é inválido." }
        if (call("/api/android/login/exchange", mapOf("code" to code, "state" to state, "verifier" to read("pkce")))) { clear(); LoginProgress.AUTHENTICATED } else LoginProgress.PENDING
    }
}
