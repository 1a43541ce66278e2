/*
 * Turns encoded image bytes into a Compose ImageBitmap, or returns null when BitmapFactory cannot
 * decode them.
 */
package br.com.dratarex.app

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

fun decodeProfilePhoto(bytes: ByteArray): ImageBitmap? {
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}
