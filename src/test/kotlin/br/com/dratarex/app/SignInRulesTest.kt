/*
 * Checks two sign-in rules without the UI: how PendingGoogleLogin treats the state, the code
 * length and the expiry, and how PayApi turns HTTP failures into ApiFailure codes. The first test
 * keeps the login's storage in a plain map and its clock in a local variable. The second runs
 * against a MockWebServer that answers five queued responses in order.
 */
package br.com.dratarex.app

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInRulesTest {
    @Test
    fun pendingGoogleLoginChecksStateCodeAndExpiry() = runBlocking {
        val vault = mutableMapOf<String, String>()
        var now = 0L
        // The login reads and writes through the map and takes the time from the last lambda, so
        // changing now moves its clock without any waiting.
        val login = PendingGoogleLogin({ vault[it].orEmpty() }, { key, value -> vault[key] = value }, { now })
        val calls = mutableListOf<Map<String, String>>()
        login.begin("estado", "verificador")
        // A 43-character code with a foreign state fails, and so does the right state with the
        // short code "curto"; neither refusal may drop the pending login, as the next assert
        // checks.
        assertTrue(runCatching { login.exchange("a".repeat(43), "outro") { _, _ -> true } }.isFailure)
        assertTrue(runCatching { login.exchange("curto", "estado") { _, _ -> true } }.isFailure)
        assertTrue(login.pending)
        // A successful exchange posts the verifier stored by begin exactly once and then clears
        // the pending flag.
        assertEquals(LoginProgress.AUTHENTICATED, login.exchange("a".repeat(43), "estado") { _, body -> calls += body; true })
        assertEquals("verificador", calls.single()["verifier"])
        assertFalse(login.pending)
        login.begin("estado", "verificador")
        // Moves the clock 900 000 ms (15 minutes) past a begin made at 0; complete must then
        // report EXPIRED without calling the post lambda's result into play, and still clear the
        // pending login.
        now = 900_000
        assertEquals(LoginProgress.EXPIRED, login.complete { _, _ -> true })
        assertFalse(login.pending)
    }

    @Test
    fun payApiMapsFailuresToCodes() = runBlocking {
        val server = MockWebServer()
        listOf(404 to "{}", 409 to """{"error":"Revisão antiga"}""", 429 to "{}", 503 to "{}", 200 to "<html>")
            .forEach { (code, body) -> server.enqueue(MockResponse().setResponseCode(code).setBody(body)) }
        server.start()
        // Set before PayApi is built, with the trailing slash trimmed from the server URL, so
        // paths such as /api/android/x join onto it cleanly.
        System.setProperty("dratarex.api", server.url("").toString().trimEnd('/'))
        val api = PayApi(SecureStore(ApplicationProvider.getApplicationContext()))
        // The five calls take the five queued answers in order; each must fail with an ApiFailure,
        // because the cast throws on anything else, including no failure at all.
        val failures = (1..5).map { runCatching { api.call("/api/android/x", emptyMap()) }.exceptionOrNull() as ApiFailure }
        server.shutdown()
        // In order, 404, 409, 429, 503 and a 200 whose body is not JSON map to these codes; the
        // 409 keeps the server's error text as its message, and the HTML 200 is reported as status
        // 502.
        assertEquals(listOf("NP-API-004", "NP-API-002", "NP-API-003", "NP-API-005", "NP-API-006"), failures.map { it.data.optString("error_code") })
        assertEquals("Revisão antiga", failures[1].message)
        assertEquals(502, failures[4].status)
    }
}
