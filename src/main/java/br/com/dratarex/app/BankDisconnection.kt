/*
 * Calls onConfirmed only after the request returns true.
 */
package br.com.dratarex.app

suspend fun completeBankDisconnection(
    request: suspend () -> Boolean,
    onConfirmed: () -> Unit,
) {
    // A false result throws IllegalStateException, so onConfirmed is skipped.
    if (!request()) error("O banco não confirmou a desconexão. Tente novamente.")
    onConfirmed()
}
