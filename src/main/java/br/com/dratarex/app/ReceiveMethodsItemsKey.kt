package br.com.dratarex.app

/**
 * Maps a lazy-list index to the key of items[idx].
 */
internal class ReceiveMethodsItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
