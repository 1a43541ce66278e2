/*
 * Stores a six-digit PIN for each account as a salted PBKDF2-HMAC-SHA256 hash in a JSON record in
 * SecureStore, and checks later entries against it. One call, enter, both creates the record and
 * verifies PINs. The record also counts failed attempts, and the fifth failure locks the PIN for
 * 15 minutes.
 */
package br.com.dratarex.app

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

internal class LocalAccessPin(private val vault: SecureStore) {
    /**
     * The lock lives in the companion, so it is shared by every instance and two concurrent
     * read-update-write passes on a record cannot interleave.
     */
    companion object { private val lock = Any() }
    private fun name(uid: String) = "access_pin_$uid"
    fun exists(account: String) = account.isNotBlank() && vault.contains(name(account))

    private fun hash(pin: String, salt: ByteArray): ByteArray {
        val secret = pin.toCharArray()
        // Uses 600,000 iterations so each guess is slow, and keeps the 256-bit derived key as the
        // stored hash.
        val specification = PBEKeySpec(secret, salt, 600_000, 256)
        return try { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(specification).encoded }
        finally { specification.clearPassword() }
    }

    /**
     * Returns an empty string after creating a PIN or accepting a correct one, and otherwise a
     * message for the user; a bad account or PIN format, or a create flag that does not match
     * whether a record exists, throws.
     */
    fun enter(account: String, pin: String, create: Boolean): String = synchronized(lock) {
        require(account.isNotBlank() && pin.matches(Regex("[0-9]{6}")))
        val key = name(account)
        if (create) {
            check(!exists(account))
            val salt = ByteArray(32).also { SecureRandom().nextBytes(it) }
            vault.write(key, JSONObject().put("salt", Base64.encodeToString(salt, Base64.NO_WRAP)).put("hash", Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP)).put("attempts", 0).put("locked_until", 0L).toString())
            return@synchronized ""
        }
        check(exists(account))
        val stored = JSONObject(vault.read(key))
        val now = System.currentTimeMillis()
        // Rounds the remaining lock time up to whole minutes: 61,000 ms left gives (61,000 +
        // 59,999) / 60,000 = 2 min.
        if (stored.optLong("locked_until") > now) return@synchronized "Tente novamente em ${((stored.getLong("locked_until") - now + 59_999) / 60_000)} min ou use a proteção do celular."
        val expected = Base64.decode(stored.getString("hash"), Base64.NO_WRAP)
        val actual = hash(pin, Base64.decode(stored.getString("salt"), Base64.NO_WRAP))
        if (MessageDigest.isEqual(expected, actual)) {
            stored.put("attempts", 0).put("locked_until", 0L)
            vault.write(key, stored.toString())
            ""
        } else {
            // A failure after an expired lock starts a new count of attempts
            val attempts = if (stored.optLong("locked_until") > 0) 1 else stored.optInt("attempts") + 1
            // With 4 stored attempts, a wrong PIN makes 5 and sets locked_until to now + 900,000
            // ms.
            stored.put("attempts", attempts).put("locked_until", if (attempts >= 5) now + 15 * 60_000 else 0L)
            vault.write(key, stored.toString())
            if (attempts >= 5) "PIN bloqueado por 15 min. Você pode usar a proteção do celular." else "PIN incorreto. Tente novamente."
        }
    }
}
