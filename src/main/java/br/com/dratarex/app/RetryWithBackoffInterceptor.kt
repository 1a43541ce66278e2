/*
 * Intercepts an OkHttp call and retries GET requests only, up to maxRetries times, after a 502,
 * 503 or 504 response or after an I/O failure that is not an SSLException. Before each retry it
 * waits initialDelayMs, doubled on every further attempt, sleeping in slices of at most 50 ms so
 * that a cancelled call stops waiting promptly.
 */
package br.com.dratarex.app

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import javax.net.ssl.SSLException

/**
 * Repete falhas transitórias de rede com backoff exponencial limitado.
 *
 * Apenas requisições GET são repetidas, e somente após falhas de E/S ou
 * respostas 502, 503 e 504.
 */
class RetryWithBackoffInterceptor(
    private val maxRetries: Int = 2,
    private val initialDelayMs: Long = 350
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val repeatable = request.method == "GET"
        var attempt = 0
        while (true) {
            try {
                val response = chain.proceed(request)
                val transient = response.code in listOf(502, 503, 504)
                // Non-transient, non-GET, exhausted or cancelled cases hand the response back
                // unchanged.
                if (!transient || !repeatable || attempt >= maxRetries || chain.call().isCanceled()) return response
                val retryAfter = response.header("Retry-After")
                // A Retry-After above one second, or one that is not a plain number, ends retrying
                // and returns the response as it is.
                if (retryAfter != null && (retryAfter.toLongOrNull() ?: Long.MAX_VALUE) > 1) return response
                // Closing the discarded response releases it before the next proceed.
                response.close()
            } catch (error: IOException) {
                // Erros de TLS não são repetidos.
                if (!repeatable || chain.call().isCanceled() || error is SSLException || attempt >= maxRetries) throw error
            }
            attempt += 1
            // With the defaults, the first retry waits 350 ms and the second waits 700 ms.
            val requestedDelay = initialDelayMs * (1L shl (attempt - 1))
            var remaining = requestedDelay
            while (remaining > 0) {
                if (chain.call().isCanceled()) throw IOException("Consulta cancelada")
                val step = remaining.coerceAtMost(50)
                try {
                    Thread.sleep(step)
                    remaining -= step
                } catch (error: InterruptedException) {
                    // Restores the interrupt flag, then surfaces the interruption as an
                    // IOException, the checked type that intercept's callers handle.
                    Thread.currentThread().interrupt()
                    throw IOException("Consulta interrompida", error)
                }
            }
        }
    }
}
