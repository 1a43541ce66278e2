/*
 * A reset needs cancellation and an empty or "cancelled" status.
 */
package br.com.dratarex.app

fun canResetPixAttempt(cancelled: Boolean, intentStatus: String): Boolean = cancelled && intentStatus in listOf("", "cancelled")
