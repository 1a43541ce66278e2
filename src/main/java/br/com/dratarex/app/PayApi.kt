/*
 * Sends app requests to a configurable base URL and returns each reply as a parsed JSON object, or
 * throws ApiFailure for HTTP and parsing failures and ApiTransportFailure for network errors.
 * Calls with form fields are POSTs sent through commandClient, and calls without them are GETs
 * sent through readClient. Both clients share one cookie jar backed by the vault. A csrf value
 * found in any successful reply is saved in the vault and sent as X-CSRFToken on later POSTs, so a
 * token only exists after an earlier response has supplied one. Call.awaitResponse turns OkHttp's
 * callback style into a suspending call.
 */
package br.com.dratarex.app

import android.util.Log
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class PayApi(private val vault: SecureStore) {
    /**
     * Base URL taken from the JVM system property "dratarex.api", with a fallback; every route is
     * appended to it as-is.
     */
    internal val origin = System.getProperty("dratarex.api", "https://pay.example")
    private val jar = SessionCookies.jar(vault)
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful: a 302, for example, gets
     * the generic message and NP-API-001.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(jar)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(75, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(RetryWithBackoffInterceptor(2, 350))
        .build()
    /**
     * Built from client, so it keeps the same cookie jar and interceptor but has much shorter
     * timeouts.
     */
    internal val readClient = client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Turns off connection-failure retries for POSTs.
     */
    internal val commandClient = client.newBuilder().retryOnConnectionFailure(false).build()

    suspend fun call(route: String, fields: Map<String, String>? = null, uploads: List<Upload> = emptyList()): JSONObject = withContext(Dispatchers.IO) {
        // Rejects routes that are protocol-relative or contain "..", throwing
        // IllegalArgumentException before any network access.
        require(route.startsWith("/") && !route.startsWith("//") && !route.contains(".."))
        val requestID = UUID.randomUUID().toString()
        // A non-blank "request_id" field supplied by the caller becomes the idempotency key;
        // otherwise the generated request ID is used.
        val idempotencyKey = fields?.get("request_id")?.takeIf(String::isNotBlank) ?: requestID
        val request = Request.Builder().url(origin + route)
            .header("Accept", "application/json")
            .header("X-Request-ID", requestID)
            .header("X-Idempotency-Key", idempotencyKey)
            .header("Idempotency-Key", idempotencyKey)
            .header("User-Agent", "SamplePayAndroid/3.2.13")
        // Only a non-null map makes this a POST; even an empty map sends an empty form.
        if (fields != null) {
            request.header("X-CSRFToken", vault.read("csrf")).header("Origin", origin).header("Referer", "$origin/android/entrar")
            if (uploads.isEmpty()) {
                val form = FormBody.Builder(); fields.forEach { (key, value) -> form.add(key, value) }; request.post(form.build())
            } else {
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                fields.forEach { (key, value) -> body.addFormDataPart(key, value) }
                // Every file is added under the same part name, "anexos".
                uploads.forEach { upload ->
                    body.addFormDataPart("anexos", upload.name, upload.bytes.toRequestBody(upload.mime.toMediaType()))
                }
                request.post(body.build())
            }
        }
        try {
            val commandRequest = fields != null
            (if (commandRequest) commandClient else readClient).newCall(request.build()).awaitResponse().use { response ->
                        val raw = response.body?.string() ?: ""
                        // A body that is not a JSON object gives null here, so a 200 reply
                        // carrying HTML is reported as status 502 with code NP-API-006.
                        val parsed = runCatching { JSONObject(raw) }.getOrNull()
                        if (!response.isSuccessful || parsed == null) {
                            val status = if (response.isSuccessful) 502 else response.code
                            // Fixed messages for 404, 5xx and 429 replace any error text from the
                            // server; other statuses keep the server's non-blank "error" field.
                            val message = when {
                                status == 404 || status >= 500 -> "Este serviço está indisponível por enquanto. Tente novamente em instantes."
                                status == 429 -> "Aguarde um pouco antes de tentar novamente."
                                parsed != null -> parsed.optString("error").ifBlank { "Não foi possível concluir. Tente novamente." }
                                else -> "Não foi possível concluir. Tente novamente."
                            }
                            val failureJson = parsed ?: JSONObject()
                            failureJson.put("error", message)
                            // An error_code sent by the server is kept; otherwise one is taken
                            // from the status, so 409 becomes NP-API-002.
                            if (failureJson.optString("error_code").isBlank()) {
                                failureJson.put("error_code", when {
                                    parsed == null && response.isSuccessful -> "NP-API-006"
                                    status == 401 -> "NP-AUTH-001"
                                    status == 403 -> "NP-AUTH-002"
                                    status == 404 -> "NP-API-004"
                                    status == 409 -> "NP-API-002"
                                    status == 429 -> "NP-API-003"
                                    status >= 500 -> "NP-API-005"
                                    else -> "NP-API-001"
                                })
                            }
                            // Prefers the server's diagnostic_id, then the response's X-Request-ID
                            // header, then the locally generated ID.
                            val diagnosticId = failureJson.optString("diagnostic_id").ifBlank { response.header("X-Request-ID") ?: requestID }
                            failureJson.put("diagnostic_id", diagnosticId)
                            Log.w("SamplePayAPI", "code=${failureJson.optString("error_code")} diagnostic=${failureJson.optString("diagnostic_id")} status=$status")
                            throw ApiFailure(status, failureJson)
                        }
                        // Keeps the newest token for the X-CSRFToken header on later POSTs.
                        parsed.optString("csrf").takeIf(String::isNotBlank)?.let { vault.write("csrf", it) }
                        parsed
                    }
        } catch (error: IOException) {
            // Labels login-exchange and session failures separately so the caller can tell where
            // the transport broke.
            val stage = when (route) {
                "/api/android/login/exchange" -> "AUTH"
                "/api/android/session" -> "SESSION"
                else -> "API"
            }
            // Follows the cause chain at most eight levels deep and logs only the deepest
            // exception's class name.
            val rootCause = generateSequence<Throwable>(error) { it.cause }.take(8).last()
            Log.w("SamplePayAPI", "stage=$stage diagnostic=$requestID rootCause=${rootCause.javaClass.simpleName}")
            throw ApiTransportFailure(stage, requestID, error)
        }
    }

    suspend fun download(route: String): ByteArray = withContext(Dispatchers.IO) {
        // Only accepts routes under /api/android/; the body is returned as raw bytes and is never
        // parsed as JSON.
        require(route.startsWith("/api/android/") && !route.contains(".."))
        readClient.newCall(Request.Builder().url(origin + route).build()).awaitResponse().use { response ->
            if (!response.isSuccessful) throw ApiFailure(response.code, JSONObject().put("error", "Arquivo indisponível."))
            response.body?.bytes() ?: throw Exception("Arquivo indisponível.")
        }
    }
}

/**
 * Cancelling the coroutine cancels the OkHttp call, and the callback then resumes the coroutine
 * with the response or the error.
 */
suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, error: IOException) {
            // The isActive check avoids resuming a continuation that has already been cancelled.
            if (continuation.isActive) continuation.resumeWithException(error)
        }

        override fun onResponse(call: Call, response: Response) {
            // Close the response if the coroutine was cancelled before it could be delivered.
            continuation.resume(response) { _, unhandled, _ ->
                unhandled.close()
            }
        }
    })
}
