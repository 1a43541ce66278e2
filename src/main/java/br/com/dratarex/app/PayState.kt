package br.com.dratarex.app

import org.json.JSONObject

/**
 * Defaults form the starting state, and empty strings mean no value. JSONObject compares by
 * reference, so changing one in place leaves the state equal to its earlier copy.
 */
data class PayState(
    val ready: Boolean = false,
    val busy: Boolean = false,
    val session: JSONObject = JSONObject(),
    val pixOperation: PixOperation = PixOperation.NONE,
    val pixOperationIntentId: String = "",
    val accountPopupId: String = "",
    val bankDisconnectingId: String = "",
    val dashboard: JSONObject = JSONObject(),
    val bootstrap: JSONObject = JSONObject(),
    val realtimeConnected: Boolean = false,
    val message: String = "",
    val browser: String? = null,
    val payments: List<JSONObject> = emptyList(),
    val historyNext: String = "",
    val payment: JSONObject = JSONObject(),
    val paymentOffline: Boolean = false,
    val paymentFinished: String = "",
    val serverOffset: Long = 0,
    val problemCode: String = "",
    val pendingLogin: Boolean = false,
    val biometric: Boolean = false,
    val screen: String = "Receber",
    val noticeKind: String = "info"
)
