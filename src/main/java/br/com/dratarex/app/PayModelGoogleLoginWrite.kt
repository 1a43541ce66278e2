/*
 * Stores value under key in the given SecureStore, passing both straight through.
 */
package br.com.dratarex.app

internal class PayModelGoogleLoginWrite(private val store: SecureStore) {
    operator fun invoke(key: String, value: String) {
        store.write(key, value)
    }
}
