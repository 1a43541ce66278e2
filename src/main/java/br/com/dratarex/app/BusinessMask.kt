package br.com.dratarex.app

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Adds separators for display only and leaves the typed text unchanged.
 */
class BusinessMask(private val kind: String) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Each key is the source index that its separator precedes; "cep" puts a hyphen before
        // index 5, and longer input switches to the second layout.
        val formats = if (kind == "cep") mapOf(5 to "-")
        else if (text.length <= 11) mapOf(3 to ".", 6 to ".", 9 to "-") else mapOf(2 to ".", 5 to ".", 8 to "/", 12 to "-")
        // For example, 12345678901 becomes 123.456.789-01.
        val output = buildString { text.text.forEachIndexed { index, char -> formats[index]?.let(::append); append(char) } }
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Counts the separators before the cursor: offset 4 in 11 digits only passes key
                // 3, so 4+1=5.
                val inserted = formats.keys.count { it < text.length && it < offset }
                return (offset + inserted).coerceIn(0, output.length)
            }
            override fun transformedToOriginal(offset: Int): Int {
                var original = 0
                var current = 0
                // Steps over source characters, adding each separator's width plus one, and stops
                // when a character would end past the offset; offset 4 in "123.45" maps back to 3.
                while (original < text.length && current < offset) {
                    current += formats[original]?.length ?: 0
                    current++
                    if (current > offset) break
                    original++
                }
                return original.coerceIn(0, text.length)
            }
        }
        return TransformedText(AnnotatedString(output), mapping)
    }
}
