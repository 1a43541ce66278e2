@file:JvmName("PayApiKt")

package br.com.dratarex.app

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, error: IOException) {
            // The failure caused by that cancel arrives after cancellation, so it is dropped
            // rather than resumed.
            if (continuation.isActive) continuation.resumeWithException(error)
        }

        override fun onResponse(call: Call, response: Response) {
            // Close the response if the coroutine was cancelled before it could be delivered.
            continuation.resume(response) { _, unHandled, _ ->
                unHandled.close()
            }
        }
    })
}
