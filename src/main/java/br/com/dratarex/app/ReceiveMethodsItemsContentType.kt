package br.com.dratarex.app

/**
 * Maps a lazy-list index to the content type of items[idx].
 */
internal class ReceiveMethodsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
