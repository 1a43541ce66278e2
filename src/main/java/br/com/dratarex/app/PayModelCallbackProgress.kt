/*
 * Posts payload to path and returns the response's ok flag, false if missing.
 */
package br.com.dratarex.app

internal class PayModelCallbackProgress(private val model: PayModel) {
    suspend operator fun invoke(path: String, payload: Map<String, String>): Boolean = model.api.call(path, payload).optBoolean("ok")
}
