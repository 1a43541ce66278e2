/*
 * Runs a piece of PayModel work and turns any failure into user-facing state. API failures can
 * mark the model offline and carry the server's error code. They can also trigger a session check
 * that clears local login data only when the server explicitly reports the user as
 * unauthenticated. Other exceptions are classified by their cause chain into fixed codes with a
 * diagnostic id. Whatever the outcome, the finally block clears the busy markers, runs any queued
 * callback and starts connection recovery after offline or network errors.
 */
package br.com.dratarex.app

import android.util.Log

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.util.UUID
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

import org.json.JSONException
import org.json.JSONObject

internal suspend fun PayModel.runOperation(work: suspend () -> Unit) {
    try {
        work()
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported by the generic
        // handler below.
        throw error
    } catch (error: ApiFailure) {
        if (error.status >= 500) {
            mutable.value = mutable.value.copy(offline = true)
        }
        if (error.status == 401 || error.data.optBoolean("login_required")) {
            // A failed session check counts as "unknown", not as logged out.
            val current: JSONObject? = try {
                api.call("/api/android/session")
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (failure: Exception) {
                null
            }
            // Only an explicit false clears the session; a null from a failed check, or true,
            // leaves everything as it is.
            if (current?.optBoolean("authenticated") == false) {
                PaymentWatchService.stop(getApplication())
                realtime.close()
                vault.clearSession()
                paymentMonitor?.cancel()
                mutable.value = mutable.value.copy(
                    dashboard = JSONObject(),
                    payments = emptyList(),
                    session = JSONObject(),
                )
            }
        } else if (error.data.optBoolean("unlock_required")) {
            // The session object is changed in place; the copy below then publishes a new state
            // carrying it.
            mutable.value.session.put("unlocked", false)
        }
        mutable.value = mutable.value.copy(
            message = error.message ?: "",
            problemCode = error.data.optString("error_code", "NP-API-001") +
                " · " + error.data.optString("diagnostic_id"),
            messageKind = "error",
        )
    } catch (error: Exception) {
        // Classify by the first eight links of the cause chain.
        val causes = generateSequence(error as Throwable) { it.cause }.take(8).toList()
        // The first matching rule wins, so the IOException subclasses must come before the
        // IOException branch: a wrapped SocketTimeoutException yields NP-NET-003, not NP-NET-004.
        val classified = when {
            causes.any { it is UnknownHostException } ->
                "NP-NET-001" to "Não foi possível localizar o serviço. Tente novamente em instantes."
            causes.any { it is SSLException } ->
                "NP-NET-002" to "Não conseguimos confirmar a conexão segura. Confira a data e a hora do aparelho."
            causes.any { it is SocketTimeoutException } ->
                "NP-NET-003" to "O serviço demorou para responder. Tente novamente."
            causes.any { it is IOException } ->
                "NP-NET-004" to "A conexão foi interrompida. Tente novamente em instantes."
            causes.any { it is GeneralSecurityException } ->
                "NP-APP-001" to "A proteção local do aparelho não respondeu. Feche e reabra o aplicativo."
            causes.any { it is JSONException } ->
                "NP-APP-002" to "Não conseguimos preparar os dados recebidos. Tente novamente."
            else ->
                "NP-APP-003" to "Não conseguimos concluir esta ação no aplicativo. Tente novamente."
        }
        // Reuses the transport failure's diagnostic id when present; otherwise a fresh random UUID
        // ties this log line to the code shown to the user.
        val diagnosticId = (error as? ApiTransportFailure)?.diagnosticId ?: UUID.randomUUID().toString()
        Log.w(
            "OrbitPay",
            "code=${classified.first} diagnostic=$diagnosticId class=${error.javaClass.simpleName} rootCause=${causes.lastOrNull()?.javaClass?.simpleName}",
        )
        mutable.value = mutable.value.copy(
            message = classified.second,
            problemCode = "${classified.first} · $diagnosticId",
            messageKind = "error",
        )
    } finally {
        mutable.value = mutable.value.copy(
            loaded = true,
            busy = false,
            busyKind = PixOperation.NONE,
            busyPaymentId = "",
            bankDisconnectingId = "",
        )
        // Cleared before the call, so a callback queued again while it runs is kept for the next
        // operation.
        queuedCallback?.also {
            queuedCallback = null
            callback(it)
        }
        // Server errors set offline, and network codes look like "NP-NET-003 · id", so either case
        // starts recovery.
        if (mutable.value.offline || mutable.value.problemCode.startsWith("NP-NET-")) {
            recoverConnection()
        }
    }
}
