/*
 * Encodes a string as a 480 by 480 QR code with a two-module margin and turns it into a Compose
 * ImageBitmap. Any encoder or bitmap failure yields null instead of throwing.
 */
package br.com.dratarex.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

internal fun paymentQrImage(qr: String): ImageBitmap? =
    runCatching {
        // This is the requested width and height in pixels, and the encoder scales modules to fill
        // it.
        val size = 480
        val bits =
            QRCodeWriter().encode(
                qr,
                BarcodeFormat.QR_CODE,
                size,
                size,
                mapOf(EncodeHintType.MARGIN to 2),
            )
        // Row-major pixels: black for set modules, white otherwise.
        val pixels = IntArray(size * size) { i ->
            if (bits[i % size, i / size]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
    }.getOrNull()
