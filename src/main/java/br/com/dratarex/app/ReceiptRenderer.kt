/*
 * Draws a payment receipt described by a JSON object onto a 1080-pixel-wide bitmap. render first
 * turns the JSON into an ordered list of Block entries, each holding one piece of text with its
 * size, colour, weight and the gap below it, and then drops the blank ones. Each remaining block
 * is laid out with StaticLayout. The summed layout heights and gaps set the bitmap height, so the
 * measuring pass and the drawing loop must walk the same list in the same order. The backdrop,
 * card, logos and a faint watermark are painted before the text.
 */
package br.com.dratarex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.ContextCompat
import org.json.JSONObject

object ReceiptRenderer {
    fun render(
        context: Context,
        receipt: JSONObject,
        bankBitmap: Bitmap? = null
    ): Bitmap {
        // "merchant", "payment" and the payment "amount" are required, because org.json's
        // getJSONObject and getString throw JSONException when a key is absent. Every other field
        // is read with opt* and falls back to an empty or default string.
        val merchant = receipt.getJSONObject("merchant")
        val payment = receipt.getJSONObject("payment")
        // A missing "technical" object becomes an empty one, so every bank-identification lookup
        // below yields an empty string and is skipped.
        val technical = payment.optJSONObject("technical") ?: JSONObject()
        val brandBlue = Color.rgb(0, 158, 227)
        val success = Color.rgb(18, 111, 79)
        val muted = Color.rgb(99, 109, 124)
        // The list order is the top-to-bottom order on the receipt. The document and cashier
        // blocks collapse to empty text when their fields are blank, and they are removed before
        // layout along with their gaps.
        val blocks = mutableListOf<Block>(
            Block("COMPROVANTE DE PAGAMENTO", size = 25, color = muted, bold = true, gap = 16),
            Block(money(payment.getString("amount")), size = 78, color = Color.rgb(26, 33, 44), bold = true, gap = 12),
            Block("PAGAMENTO CONFIRMADO NO BANCO", size = 25, color = success, bold = true, gap = 40),
            Block("PAGO A", size = 23, color = muted, bold = true, gap = 14),
            Block(merchant.optString("name"), size = 38, bold = true, gap = 18),
            Block(
                text = merchant.optString("document")
                    .takeIf { it.isNotBlank() }
                    ?.let { "${merchant.optString("document_type")}: ${formatDocument(merchant.optString("document"))}" }.orEmpty(),
                size = 25,
                color = muted
            ),
            Block(
                text = merchant.optString("pos_name").takeIf { it.isNotBlank() }?.let { "Caixa   $it" }.orEmpty(),
                size = 25,
                color = muted,
                gap = 32
            ),
            Block("DADOS DO RECEBIMENTO", size = 23, color = muted, bold = true),
            Block("Instituição   ${receipt.optString("provider_name", "Banco recebedor")}", size = 27, bold = true),
            Block("Data e hora   ${payment.optString("date")} · Brasília", size = 27),
            Block("Meio de pagamento   ${if (payment.optString("method") == "pix") "Pix" else payment.optString("method").uppercase()}", size = 27, gap = 34),
        )
        val items = receipt.optJSONArray("items").rows()
        // The two checks are complementary, so the receipt shows either the item list or the
        // purchase description, never both.
        if (items.isNotEmpty()) {
            blocks += Block("ITENS DA VENDA", size = 23, color = muted, bold = true)
            items.forEach { item ->
                blocks += Block(item.optString("name"), size = 29, bold = true, gap = 12)
                blocks += Block(
                    "${item.optString("quantity")} × ${money(item.optString("unit_price"))}   •   ${money(item.optString("subtotal"))}",
                    size = 27,
                    color = muted,
                    gap = 26
                )
            }
        }
        if (items.isEmpty()) {
            blocks += Block("DESCRIÇÃO DA COMPRA", size = 23, color = muted, bold = true)
            blocks += Block(
                text = payment.optString("description").ifBlank { "Pagamento ao vendedor" },
                size = 29,
                bold = true,
                gap = 34
            )
        }
        blocks += Block("IDENTIFICAÇÃO BANCÁRIA", size = 23, color = muted, bold = true)
        // Only technical fields that are present and non-blank produce a line, always in this
        // fixed order with these labels.
        listOf(
            "transaction_id" to "Transação",
            "end_to_end_id" to "ID Pix (End-to-End)",
            "bank_reference_id" to "Referência bancária",
            "authorization_code" to "Autorização",
            "order_id" to "Pedido Mercado Pago",
            "payer_bank" to "Banco pagador",
            "payer_account" to "Conta pagadora",
            "collector_bank" to "Banco recebedor",
            "collector_account" to "Conta recebedora",
        ).forEach { (key, label) ->
            technical.optString(key).takeIf(String::isNotBlank)?.let {
                blocks += Block("$label   $it", size = 24, color = muted)
            }
        }
        // Unlike the technical lines, this line always carries its label, so it survives the blank
        // filter even when the id itself is empty.
        blocks += Block("ID bancário   ${receipt.optString("provider_resource_id")}", size = 24, color = muted)
        blocks += Block("Conferido em   ${payment.optString("verified_at")}", size = 23, color = muted, gap = 42)
        // Removing blanks before measuring keeps blocks and textLayouts index-aligned, and both
        // the height sum and the drawing loop rely on that.
        blocks.removeAll { it.text.isBlank() }

        val textLayouts = blocks.map { block ->
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = block.color
                textSize = block.size.toFloat()
                typeface = Typeface.create("sans-serif", if (block.bold) Typeface.BOLD else Typeface.NORMAL)
            }
            // Text 888 px wide starting at x = 96 ends at 984, inside the card's right edge at
            // 1044. setIncludePad(false) keeps layout.height free of extra font padding, so the
            // heights add up exactly.
            StaticLayout.Builder.obtain(block.text, 0, block.text.length, paint, 888)
                .setLineSpacing(8f, 1f)
                .setIncludePad(false)
                .build()
        }
        // The 330 px covers the 222 px above the first block plus 108 px after the last gap, of
        // which 36 px lie outside the card. Example: two layouts 100 px tall with gaps 22 and 42
        // give 330 + 122 + 142 = 594.
        val height = 330 + textLayouts.mapIndexed { index, layout -> layout.height + blocks[index].gap }.sum()
        val bitmap = Bitmap.createBitmap(1080, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(244, 246, 249))
        val card = RectF(36f, 36f, 1044f, bitmap.height - 36f)
        canvas.drawRoundRect(card, 32f, 32f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        canvas.drawRoundRect(RectF(80f, 70f, 1000f, 78f), 4f, 4f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = brandBlue })
        if (payment.optString("method") == "pix") {
            renderVector(context, canvas, R.drawable.pix, RectF(779f, 116f, 827f, 164f))
        }
        val provider = payment.optString("provider")
        // The Mercado Pago vector logo takes precedence. Otherwise the caller's bank bitmap is
        // drawn if one was given, and with neither, no logo appears.
        if (provider == "mercado_pago") {
            renderVector(context, canvas, R.drawable.mercado_pago, RectF(866f, 108f, 973f, 182f))
        } else bankBitmap?.let {
            canvas.drawBitmap(it, null, RectF(894f, 112f, 958f, 176f), Paint(Paint.ANTI_ALIAS_FLAG))
        }
        // The watermark is centred at 47% of the bitmap height and drawn with alpha 12 out of 255,
        // so it stays faint behind the text.
        val centerY = bitmap.height * 0.47f
        if (provider == "mercado_pago") {
            renderVector(context, canvas, R.drawable.mercado_pago, RectF(580f, centerY - 118f, 920f, centerY + 118f), 12)
        } else bankBitmap?.let {
            canvas.drawBitmap(
                it,
                null,
                RectF(580f, centerY - 150f, 880f, centerY + 150f),
                Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 12 }
            )
        }

        var top = 222f
        textLayouts.forEachIndexed { index, layout ->
            canvas.save()
            canvas.translate(96f, top)
            layout.draw(canvas)
            canvas.restore()
            // Advances by the same height plus gap that was used to size the bitmap.
            top += layout.height + blocks[index].gap
        }
        return bitmap
    }

    private fun renderVector(context: Context, canvas: Canvas, resource: Int, bounds: RectF, alpha: Int = 255) {
        // mutate() gives this drawable its own state, so setting alpha does not change other
        // drawables loaded from the same resource. An unavailable resource draws nothing.
        val drawable = ContextCompat.getDrawable(context, resource)?.mutate() ?: return
        drawable.alpha = alpha
        drawable.setBounds(bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt())
        drawable.draw(canvas)
    }

    private fun formatDocument(raw: String): String {
        val digits = documentDigits(raw)
        // Only results of documentDigits with 11 or 14 digits are punctuated, and any other count
        // returns raw unchanged. Example: 12345678901 becomes 123.456.789-01, and 12345678000190
        // becomes 12.345.678/0001-90.
        return if (digits.length == 11) {
            "${digits.take(3)}.${digits.substring(3, 6)}.${digits.substring(6, 9)}-${digits.takeLast(2)}"
        } else {
            if (digits.length != 14) return raw
            "${digits.take(2)}.${digits.substring(2, 5)}.${digits.substring(5, 8)}/${digits.substring(8, 12)}-${digits.takeLast(2)}"
        }
    }

    /**
     * One text group of the receipt: size is the text size in pixels, and gap is the vertical
     * space in pixels left below it.
     */
    private data class Block(
        val text: String,
        val size: Int = 27,
        val color: Int = Color.rgb(40, 48, 58),
        val bold: Boolean = false,
        val gap: Int = 22
    )
}
