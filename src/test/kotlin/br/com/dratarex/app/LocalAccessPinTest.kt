/*
 * Checks LocalAccessPin's per-user rules on a real SecureStore: a PIN is created once, enter
 * returns an empty string on success and a message otherwise, and wrong PINs lead to a timed lock.
 */
package br.com.dratarex.app

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalAccessPinTest {
    private val vault = SecureStore(ApplicationProvider.getApplicationContext())
    private val pin = LocalAccessPin(vault)

    @Test
    fun createsOnceAndLocksOnTheFifthWrongPinUntilTheLockExpires() {
        assertEquals("", pin.enter("ana", "123456", create = true))
        // A second create for the same user throws instead of replacing the PIN.
        assertTrue(runCatching { pin.enter("ana", "654321", create = true) }.exceptionOrNull() is IllegalStateException)
        // A five-digit PIN throws and is not counted, since four more wrong ones still come before
        // the lock.
        assertTrue(runCatching { pin.enter("ana", "12345", create = false) }.exceptionOrNull() is IllegalArgumentException)
        repeat(4) { assertEquals("PIN incorreto. Tente novamente.", pin.enter("ana", "000000", create = false)) }
        assertEquals("PIN bloqueado por 15 min. Você pode usar a proteção do celular.", pin.enter("ana", "000000", create = false))
        // While locked, even the right PIN is refused.
        assertEquals("Tente novamente em 15 min ou use a proteção do celular.", pin.enter("ana", "123456", create = false))
        // The lock has run out: a wrong PIN starts a new count instead of locking again.
        vault.write("access_pin_ana", JSONObject(vault.read("access_pin_ana")).put("locked_until", 1L).toString())
        // locked_until set to 1 put the lock in the past.
        assertEquals("PIN incorreto. Tente novamente.", pin.enter("ana", "000000", create = false))
        assertEquals("", pin.enter("ana", "123456", create = false))
    }
}
