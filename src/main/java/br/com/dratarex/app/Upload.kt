package br.com.dratarex.app

/** A file sent as a multipart part of PayApi.call. */
data class Upload(val name: String, val bytes: ByteArray, val mime: String)
