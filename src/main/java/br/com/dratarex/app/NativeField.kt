/*
 * Describes one input: key, label, kind (default "text") and choice pairs.
 */
package br.com.dratarex.app

data class NativeField(
    val key: String,
    val label: String,
    val kind: String = "text",
    val choices: List<Pair<String, String>> = emptyList()
)
