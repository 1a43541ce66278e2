/*
 * Defines one immutable snapshot of payment, account, connection and screen state. The session,
 * dashboard, android and current payment data stay as raw JSONObject values.
 */
package br.com.dratarex.app

import org.json.JSONObject

/**
 * Every parameter has a default, so PayState() gives an idle, unloaded state on the Receber screen
 * with info messages, and copy() changes single fields.
 */
data class PayState(
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val session: JSONObject = JSONObject(),
    val busyKind: PixOperation = PixOperation.NONE,
    val busyPaymentId: String = "",
    val accountId: String = "",
    val bankDisconnectingId: String = "",
    val dashboard: JSONObject = JSONObject(),
    val android: JSONObject = JSONObject(),
    val realtime: Boolean = false,
    val message: String = "",
    val browserUrl: String? = null,
    val payments: List<JSONObject> = emptyList(),
    val historyNext: String = "",
    val payment: JSONObject = JSONObject(),
    val offline: Boolean = false,
    val paymentFinished: String = "",
    val serverOffset: Long = 0,
    val problemCode: String = "",
    val magicLinkSent: Boolean = false,
    val biometric: Boolean = false,
    val screen: String = "Receber",
    val messageKind: String = "info"
)
