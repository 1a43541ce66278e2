/*
 * Turns a receipt JSON object into a fixed-width, boxed Portuguese payment receipt text. fromJson
 * flattens the merchant, payment, items and technical sections into Data, filling absent optional
 * fields with empty strings; message then checks status and amount and builds the box line by
 * line. Field values and the amount pass through wrap, which cleans them and splits them into
 * pieces of at most WIDTH monospace cells. row and centered then pad each piece between border
 * bars, so every line shares one 28-character frame that cellWidth keeps aligned for wide
 * characters and combining marks.
 */
package br.com.dratarex.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.Normalizer
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

object ReceiptText {
    data class Item(
        val name: String,
        val quantity: String = "",
        val unitPrice: String = "",
        val subtotal: String = "",
    )

    data class Data(
        val amount: String,
        val status: String,
        val verifiedAt: String,
        val provider: String = "",
        val providerName: String = "",
        val resourceId: String = "",
        val merchantName: String = "",
        val posName: String = "",
        val document: String = "",
        val documentType: String = "",
        val storeId: String = "",
        val posId: String = "",
        val date: String = "",
        val method: String = "",
        val description: String = "",
        val items: List<Item> = emptyList(),
        val technical: Map<String, String> = emptyMap(),
    )

    fun fromJson(receipt: JSONObject): Data {
        /**
         * Yields an empty string when the object is null, the key is absent or holds JSON null, so
         * optional fields never carry null into Data.
         */
        fun JSONObject?.text(name: String) = if (this == null || isNull(name)) "" else optString(name)
        /**
         * merchant, payment, payment.amount and payment.status are required; getJSONObject and
         * getString throw JSONException when they are missing.
         */
        val merchant = receipt.getJSONObject("merchant")
        val payment = receipt.getJSONObject("payment")
        val technical = payment.optJSONObject("technical")
        val rawItems = receipt.optJSONArray("items")
        return Data(
            amount = payment.getString("amount"),
            status = payment.getString("status"),
            verifiedAt = payment.text("verified_at"),
            provider = payment.text("provider"),
            providerName = receipt.text("provider_name"),
            resourceId = receipt.text("provider_resource_id"),
            merchantName = merchant.text("name"),
            posName = merchant.text("pos_name"),
            document = merchant.text("document"),
            documentType = merchant.text("document_type"),
            storeId = merchant.text("store_id"),
            posId = merchant.text("pos_id"),
            date = payment.text("date"),
            method = payment.text("method"),
            description = payment.text("description"),
            items = rawItems?.let { items ->
                (0 until items.length()).mapNotNull { index ->
                    items.optJSONObject(index)?.let {
                        // Entries of items that are not JSON objects are dropped by mapNotNull
                        // rather than failing the whole receipt.
                        Item(
                            name = it.text("name"),
                            quantity = it.text("quantity"),
                            unitPrice = it.text("unit_price"),
                            subtotal = it.text("subtotal"),
                        )
                    }
                }
            }.orEmpty(),
            technical = technicalLabels.keys.associateWith { technical.text(it) },
        )
    }

    fun message(data: Data): String {
        // Throws IllegalArgumentException unless status is exactly "approved" and a verification
        // time is present.
        require(data.status == "approved" && data.verifiedAt.isNotBlank()) {
            "Recebimento sem confirmação bancária."
        }
        // A non-numeric amount throws NumberFormatException here; zero or negative amounts fail
        // the check.
        require(data.amount.toBigDecimal() > BigDecimal.ZERO) {
            "Valor do recebimento inválido."
        }
        val institution = if (data.provider == "mercado_pago" || data.providerName == "Mercado Pago") {
            "Mercado Pago®"
        } else {
            data.providerName.clean()
        }
        // Border of WIDTH + 2 dashes between plus signs matches the width of a row: bar, space,
        // WIDTH cells, space, bar.
        val line = "+" + "-".repeat(WIDTH + 2) + "+"
        val lines = mutableListOf(line)
        fun section(title: String) {
            lines += line
            lines += centered(title)
        }
        fun field(label: String, value: String) {
            // Blank values print nothing, not even their label, so absent data leaves no empty
            // entries.
            if (value.isBlank()) return
            // Label and value are wrapped separately, so the label always sits on its own line
            // above the value.
            wrap("$label:").forEach { lines += row(it) }
            wrap(value).forEach { lines += row(it) }
        }

        lines += centered("COMPROVANTE")
        lines += centered("DE PAGAMENTO")
        lines += line
        wrap(currency(data.amount)).forEach { lines += centered(it) }
        lines += centered("CONFIRMADO NO BANCO")
        section("RECEBEDOR")
        field("Loja", data.merchantName)
        field("Caixa", data.posName)
        // Without a document type the label is "DOCUMENTO"; any given type is uppercased, so "cpf"
        // becomes "CPF".
        field(data.documentType.ifBlank { "Documento" }.uppercase(), document(data.document))
        field("ID loja", data.storeId)
        field("ID caixa", data.posId)
        section("RECEBIMENTO")
        field("Instituição", institution)
        field("Data (Brasília)", data.date)
        field(
            "Meio de pagamento",
            when (data.method) {
                "pix" -> "Pix"
                "credit_card" -> "Cartão de crédito"
                "debit_card" -> "Cartão de débito"
                "account_money" -> "Saldo Mercado Pago"
                else -> data.method
            },
        )
        field("Descrição", data.description)
        if (data.items.isNotEmpty()) {
            section("ITENS DA VENDA")
            data.items.forEachIndexed { index, item ->
                field("Item ${index + 1}", item.name)
                field("Quantidade", item.quantity)
                if (item.unitPrice.isNotBlank()) field("Preço unitário", currency(item.unitPrice))
                if (item.subtotal.isNotBlank()) field("Subtotal", currency(item.subtotal))
                // Adds a blank separator row between items but not after the last one.
                if (index < data.items.lastIndex) lines += row("")
            }
        }
        section("IDENTIFICAÇÃO BANCÁRIA")
        field("ID bancário", data.resourceId)
        technicalLabels.forEach { (key, label) -> field(label, data.technical[key].orEmpty()) }
        field("Conferido (Brasília)", data.verifiedAt)
        lines += line
        // Output is an asterisk-wrapped institution line, then the box inside a triple-backtick
        // block, then a fixed footer.
        val prefix = if (institution.isNotBlank()) "*$institution*\n" else ""
        return "$prefix```\n${lines.joinToString("\n")}\n```\n\n" +
            "Comprovante gerado pelo *ExemploPay®*.\nConheça o app: https://exemplopay.example"
    }

    private fun row(text: String): String {
        // Callers pass text that fits in WIDTH, so padding is never negative; row("") gives 24
        // spaces.
        val padding = WIDTH - text.columns()
        return "| $text${" ".repeat(padding)} |"
    }

    private fun centered(text: String): String {
        // "COMPROVANTE" is 11 columns, so margin is (24 - 11) / 2 = 6 and row adds the remaining 7
        // spaces on the right.
        val margin = (WIDTH - text.columns()) / 2
        return row("${" ".repeat(margin)}$text")
    }

    private fun currency(raw: String): String {
        // RoundingMode.UNNECESSARY throws ArithmeticException for values needing more than two
        // decimals; "1234.5" becomes 1234.50 and formats as "R$ 1.234,50".
        val amount = raw.toBigDecimal().setScale(2, RoundingMode.UNNECESSARY)
        require(amount >= BigDecimal.ZERO) { "Valor inválido no comprovante." }
        return NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR"))
            .format(amount)
            .replace('\u00a0', ' ')
    }

    /**
     * Exactly 11 kept characters format as 123.456.789-01 and exactly 14 as 12.345.678/0001-99;
     * any other length returns the raw input unchanged.
     */
    private fun document(raw: String): String =
        raw.filter(Char::isLetterOrDigit).let { digits ->
            when (digits.length) {
                11 -> "${digits.take(3)}.${digits.substring(3, 6)}.${digits.substring(6, 9)}-${digits.takeLast(2)}"
                14 -> "${digits.take(2)}.${digits.substring(2, 5)}.${digits.substring(5, 8)}/${digits.substring(8, 12)}-${digits.takeLast(2)}"
                else -> raw
            }
        }

    private fun String.clean(): String =
        Normalizer.normalize(this, Normalizer.Form.NFC)
            .map { char ->
                if (char == '`') '\'' else if (
                    char.isWhitespace() || Character.isSpaceChar(char) || char.isISOControl() ||
                    Character.getType(char) == Character.FORMAT.toInt()
                ) ' ' else char
            }
            .joinToString("")
            .replace(Regex(" +"), " ")
            .trim()

    // Monospace cells taken by a code point: combining marks take none, wide East Asian and emoji ranges take two.
    private fun cellWidth(point: Int): Int = when {
        Character.getType(point) in setOf(Character.NON_SPACING_MARK.toInt(), Character.ENCLOSING_MARK.toInt()) -> 0
        point in 0x1100..0x115F ||
            point in 0x2E80..0xA4CF ||
            point in 0xAC00..0xD7A3 ||
            point in 0xF900..0xFAFF ||
            point in 0xFE10..0xFE6F ||
            point in 0xFF01..0xFF60 ||
            point in 0x1F000..0x1FAFF ||
            point in 0x20000..0x3FFFF -> 2
        else -> 1
    }

    /**
     * Counts code points, not chars, so a surrogate-pair emoji is measured once as 2 cells and a
     * combining accent adds 0.
     */
    private fun String.columns(): Int = codePoints().toArray().sumOf { cellWidth(it) }

    /**
     * Greedy fill up to WIDTH cells; if text remains, the cut moves back to the last space after
     * index 0, otherwise the word is split mid-way. "Conta corrente 12345 agencia" fills 24 chars,
     * backs off to the space at index 20 and yields "Conta corrente 12345" and "agencia".
     */
    private fun wrap(text: String): List<String> {
        var remaining = text.clean()
        val result = mutableListOf<String>()
        // Blank input cleans to an empty string and yields an empty list, so nothing is printed
        // for it.
        while (remaining.isNotEmpty()) {
            var end = 0
            var width = 0
            while (end < remaining.length) {
                val point = remaining.codePointAt(end)
                val pointLength = Character.charCount(point)
                val size = cellWidth(point)
                if (width + size > WIDTH) break
                end += pointLength
                width += size
            }
            if (end < remaining.length) {
                val space = remaining.substring(0, end).lastIndexOf(' ')
                // A space at index 0 is ignored because cutting there would emit an empty line.
                if (space > 0) end = space
            }
            result += remaining.substring(0, end).trimEnd()
            remaining = remaining.substring(end).trimStart()
        }
        return result
    }

    /**
     * Inner width of the box in monospace cells; lines and row padding derive from it.
     */
    private const val WIDTH = 24
    /**
     * Insertion order fixes the print order of technical fields, and the keys decide which
     * technical entries fromJson reads.
     */
    private val technicalLabels = linkedMapOf(
        "transaction_id" to "Transação",
        "end_to_end_id" to "ID Pix (End-to-End)",
        "bank_reference_id" to "Referência bancária",
        "authorization_code" to "Autorização",
        "order_id" to "Pedido",
        "payment_type" to "Tipo de pagamento",
        "brand" to "Bandeira / meio",
        "last_four" to "Final do cartão",
        "installments" to "Parcelas",
        "payer_bank" to "Banco pagador",
        "payer_account" to "Conta pagadora",
        "collector_bank" to "Banco recebedor",
        "collector_account" to "Conta recebedora",
    )
}
