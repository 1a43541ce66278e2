/*
 * Suspending wrapper that passes straight through to the model's dismissAccount call.
 */
package br.com.dratarex.app

suspend fun runDismissAccount(model: PayModel) {
    model.dismissAccount()
}
