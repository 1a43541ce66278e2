/*
 * Tests PaymentStore's merge of Pix intents into the vault: a later pending never downgrades an
 * approval, a history load marks old approvals as already handled so they raise no alert or sound,
 * and a Pix still counts as pending shortly after it expires.
 */
package br.com.dratarex.app

import androidx.test.core.app.ApplicationProvider
import java.time.OffsetDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentStoreTest {
    private val vault = SecureStore(ApplicationProvider.getApplicationContext())

    /**
     * Builds a Pix intent with the status under test; expiry defaults to fifteen minutes ahead.
     */
    private fun pix(id: String, status: String, expires: OffsetDateTime = OffsetDateTime.now().plusMinutes(15)) = JSONObject()
        .put("intent_id", id).put("method", "pix").put("created_at", "2025-01-01T10:00:00-03:00").put("expires_at", expires.toString())
        .put("payment", JSONObject().put("status", status).put("method", "pix"))

    @Test
    fun aStalePendingDoesNotUndoAnApproval() {
        PaymentStore.merge(vault, listOf(pix("a", "approved")))
        // merge returns the stored rows after the update.
        val rows = PaymentStore.merge(vault, listOf(pix("a", "pending")))
        assertEquals("approved", rows.single().getJSONObject("payment").getString("status"))
    }

    @Test
    fun historyPreClaimsOnlyApprovalsItSeesFirst() {
        PaymentStore.merge(vault, listOf(pix("known", "pending")))
        // Only old is first seen approved here; known was already stored, so history does not
        // claim it.
        PaymentStore.merge(vault, listOf(pix("old", "approved"), pix("known", "approved")), history = true)
        // An approval outside a history merge is left unmarked for the alert path.
        PaymentStore.merge(vault, listOf(pix("live", "approved")))
        listOf("seen", "alert", "sound").forEach { kind ->
            assertTrue(PaymentStore.marked(vault, kind, "old"))
            assertFalse(PaymentStore.marked(vault, kind, "known"))
            assertFalse(PaymentStore.marked(vault, kind, "live"))
        }
    }

    @Test
    fun aPixStaysPendingTwoMinutesPastItsExpiry() {
        val now = OffsetDateTime.now()
        // 110 s past expiry is within the two-minute grace; 130 s is past it.
        assertTrue(PaymentStore.pending(pix("a", "pending", now.minusSeconds(110))))
        assertFalse(PaymentStore.pending(pix("a", "pending", now.minusSeconds(130))))
        assertFalse(PaymentStore.pending(pix("a", "approved")))
    }
}
