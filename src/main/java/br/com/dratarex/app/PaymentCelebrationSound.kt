package br.com.dratarex.app

internal suspend fun playPaymentCelebrationSound(
    model: PayModel,
    state: PayState,
    activity: MainActivity,
) {
    // Only the first claimant for this finished payment plays the sound.
    if (!PaymentStore.claim(model.vault, "sound", state.paymentFinished)) return
    // Playback errors are swallowed, and a blank stored choice falls back to "soft".
    runCatching {
        playPaymentSound(
            activity,
            model.vault.read("payment_sound").ifBlank { "soft" },
        )
    }
}
