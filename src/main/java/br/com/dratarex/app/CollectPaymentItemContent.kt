/*
 * Renders one row of a lazy list. It casts the item at index i to a JSONObject and hands it to
 * collectPaymentItemChoice, along with the form state held in the constructor and a final false
 * flag. The MutableState fields are shared with the caller, so any write through them is seen by
 * every holder.
 */
package br.com.dratarex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import java.math.BigDecimal
import org.json.JSONObject

internal class CollectPaymentItemContent(
    private val items: List<Any?>,
    private val value: BigDecimal,
    private val canGenerate: Boolean,
    private val choiceKind: MutableState<String>,
    private val lastItemId: MutableState<String>,
    private val model: PayModel,
    private val choiceKey: String,
    private val attempted: MutableState<Boolean>,
    private val state: PayState,
    private val keyboard: SoftwareKeyboardController?,
    private val accountId: MutableState<String>,
    private val requestId: MutableState<String>,
    private val digits: MutableState<String>,
    private val cartJson: MutableState<String>,
    private val description: MutableState<String>,
    private val showCart: MutableState<Boolean>,
    private val canonical: String,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // A non-JSONObject item throws ClassCastException, and an index outside items throws
        // IndexOutOfBoundsException.
        val row = items[i] as JSONObject
        collectPaymentItemChoice(
            value,
            canGenerate,
            choiceKind,
            lastItemId,
            model,
            choiceKey,
            attempted,
            state,
            keyboard,
            accountId,
            requestId,
            digits,
            cartJson,
            description,
            showCart,
            canonical,
            row,
            false,
        )
    }
}
