/*
 * A bank connection is offered only for a nonblank, enabled, Pix-capable provider that is not
 * already linked.
 */
package br.com.dratarex.app

fun canOfferBankConnection(
    providerId: String,
    enabled: Boolean,
    supportsPix: Boolean,
    linkedProviders: Set<String>,
): Boolean = providerId.isNotBlank() && enabled && supportsPix && providerId !in linkedProviders
