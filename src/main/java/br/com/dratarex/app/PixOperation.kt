package br.com.dratarex.app

/**
 * The three states of a Pix operation: none, creating or cancelling.
 */
enum class PixOperation { NONE, CREATING, CANCELLING }
