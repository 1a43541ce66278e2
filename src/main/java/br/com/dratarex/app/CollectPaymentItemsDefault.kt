/*
 * Returns null for every item, so all items share one content type.
 */
package br.com.dratarex.app

internal object CollectPaymentItemsDefault : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
