/*
 * Renders one lazy-list row. It casts items[i] to a JSONObject and shows it as a PaymentHistoryRow
 * with the shared model and state.
 */
package br.com.dratarex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ReceiveMethodsItemContent(
    private val items: List<Any?>,
    private val model: PayModel,
    private val state: PayState,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        PaymentHistoryRow(model, state, items[i] as JSONObject)
    }
}
