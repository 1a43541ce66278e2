/*
 * Requests removal of bank id and returns the response's ok flag.
 */
package br.com.dratarex.app

internal class PayModelDisconnectBank(private val model: PayModel, private val id: String) {
    suspend operator fun invoke(): Boolean = model.api.call("/api/android/banks/$id/remove", emptyMap()).optBoolean("ok")
}
