/*
 * Enumerates four login states: none, pending, authenticated and expired.
 */
package br.com.dratarex.app

enum class LoginProgress { NONE, PENDING, AUTHENTICATED, EXPIRED }
