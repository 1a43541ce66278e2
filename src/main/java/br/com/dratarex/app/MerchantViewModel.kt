package br.com.dratarex.app

import java.text.Normalizer

// Strips accents and punctuation so addresses can be compared loosely
private fun sameBusinessStreetKey(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
    .replace(Regex("\\p{M}+"), "")
    .lowercase()
    .replace(Regex("[^a-z0-9]+"), " ")
    .trim()

// Expands a leading street-type abbreviation
private fun sameBusinessStreetName(value: String): String {
    // Splitting an empty key still yields one empty word, so words[0] always exists. "R. das
    // Flores" becomes "rua das flores".
    val words = sameBusinessStreetKey(value).split(" ").toMutableList()
    if (words.isNotEmpty()) {
        words[0] = mapOf(
            "r" to "rua",
            "av" to "avenida",
            "rod" to "rodovia",
            "tv" to "travessa",
            "pca" to "praca",
            "al" to "alameda",
        )[words[0]] ?: words[0]
    }
    return words.joinToString(" ")
}

/**
 * False when the form's street, city or state is blank, so an empty form never keeps a pinned
 * location. "Av. Paulista"/"São Paulo" matches "Avenida Paulista"/"Sao Paulo".
 */
internal fun sameBusinessStreet(current: Map<String, String>, postal: Map<String, String>): Boolean = !((current["street"] ?: "").isBlank() || (current["city"] ?: "").isBlank() || (current["state"] ?: "").isBlank()) &&
    sameBusinessStreetName(current["street"] ?: "") == sameBusinessStreetName(postal["street"] ?: "") &&
    sameBusinessStreetKey(current["city"] ?: "") == sameBusinessStreetKey(postal["city"] ?: "") &&
    sameBusinessStreetKey(current["state"] ?: "") == sameBusinessStreetKey(postal["state"] ?: "")

/**
 * Keeps letters as well as digits, upper-cased and cut to 14. "12.345.678/0001-95" becomes 14
 * digits.
 */
internal fun documentDigits(value: String): String = value.filter { it.isLetterOrDigit() }.uppercase().take(14)

internal fun validBusinessDocument(value: String): Boolean {
    val document = documentDigits(value)
    // Rejects values with a single repeated character, such as eleven ones.
    if (document.length !in listOf(11, 14) || document.toSet().size < 2) return false
    // CPF: two modulo-11 check digits
    if (document.length == 11) {
        if (!document.all(Char::isDigit)) return false
        // Weights run from size + 1 down to 2. A first-digit sum of 295 gives 2950 % 11 = 2.
        return listOf(9, 10).all { size ->
            val remainder = document.take(size)
                .mapIndexed { index, digit -> (digit - '0') * (size + 1 - index) }
                .sum() * 10 % 11
            (if (remainder == 10) 0 else remainder) == document[size] - '0'
        }
    }
    // CNPJ: only the two check digits must be numeric
    if (document.takeLast(2).any { !it.isDigit() }) return false
    val patterns = listOf(listOf(5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2), listOf(6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2))
    // Letters count as their code minus '0', so 'A' is 17. A remainder below 2 gives 0, otherwise
    // 11 minus the remainder.
    return patterns.withIndex().all { pattern ->
        val remainder = pattern.value.mapIndexed { index, weight -> (document[index] - '0') * weight }
            .sum() % 11
        (if (remainder < 2) 0 else 11 - remainder) == document[pattern.index + 12] - '0'
    }
}

/**
 * Returns the first problem, or an empty string when saving can go ahead. Document and CEP are
 * optional, but they are checked when present.
 */
fun merchantSaveProblem(fields: Map<String, String>): String = when {
    fields["name"].isNullOrBlank() -> "Informe o nome do negócio para salvar."
    !fields["document"].isNullOrBlank() && !validBusinessDocument(fields["document"].orEmpty()) ->
        "Confira o CPF ou CNPJ: os dígitos do documento precisam ser válidos."
    !fields["cep"].isNullOrBlank() && fields["cep"]?.length != 8 ->
        "Complete os oito dígitos do CEP ou deixe o endereço para depois."
    else -> ""
}
