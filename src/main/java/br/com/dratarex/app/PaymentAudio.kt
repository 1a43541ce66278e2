/*
 * Plays a short payment sound with MediaPlayer and suspends until playback completes, fails or is
 * cancelled. Outside preview it stays quiet unless the ringer is in normal mode and no Do Not
 * Disturb filter is active. The completion, error, catch and cancellation paths each release the
 * player.
 */
package br.com.dratarex.app

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun playPaymentSound(context: Context, choice: String, preview: Boolean = false): Unit {
    // "silent" returns before any system service is read, even in preview.
    if (choice == "silent") return
    if (!preview) {
        val audio = context.getSystemService(AudioManager::class.java)
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
            notificationManager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        ) return
    }
    // Any unrecognised choice falls back to the soft sound.
    val sound = when (choice) { "digital" -> R.raw.payment_digital; "bell" -> R.raw.payment_bell; else -> R.raw.payment_soft }
    suspendCancellableCoroutine<Unit> { continuation ->
        val player = MediaPlayer()
        // A cancelled caller releases the player, which stops any sound still playing.
        continuation.invokeOnCancellation { player.releasePlayer() }
        try {
            player.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            // The raw resource descriptor is closed as soon as setDataSource returns.
            context.resources.openRawResourceFd(sound).use { descriptor ->
                player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            }
            // The isActive check keeps a completion that arrives after cancellation from resuming
            // the continuation.
            player.setOnCompletionListener { player.releasePlayer(); if (continuation.isActive) continuation.resume(Unit) }
            player.setOnErrorListener { _, _, _ ->
                player.releasePlayer()
                if (continuation.isActive) continuation.resumeWithException(IllegalStateException("Áudio indisponível"))
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                true
            }
            // prepare is synchronous and blocks the calling thread while the resource loads.
            player.prepare()
            player.start()
        } catch (error: Exception) {
            player.releasePlayer()
            if (continuation.isActive) continuation.resumeWithException(error)
        }
    }
}

/**
 * Errors from release are ignored, so cleanup from several paths never throws.
 */
private fun MediaPlayer.releasePlayer() { runCatching { release() } }
