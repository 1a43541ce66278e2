/*
 * Accepts fixes up to one minute old with accuracy in (0, 10000] meters.
 */
package br.com.dratarex.app

internal fun usableBusinessLocation(ageMilliseconds: Long, accuracyMeters: Float) =
    ageMilliseconds in 0..60_000 && accuracyMeters.isFinite() && accuracyMeters > 0f && accuracyMeters <= 10_000f
