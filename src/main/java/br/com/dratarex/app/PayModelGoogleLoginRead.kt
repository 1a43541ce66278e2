/*
 * Reads the value stored under key from the given SecureStore.
 */
package br.com.dratarex.app

internal class PayModelGoogleLoginRead(private val store: SecureStore) {
    operator fun invoke(key: String): String? = store.read(key)
}
