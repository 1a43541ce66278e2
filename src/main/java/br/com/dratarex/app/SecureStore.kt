package br.com.dratarex.app

import android.content.Context

/**
 * The app's private key-value vault (one SharedPreferences file). Absent keys read as "".
 */
class SecureStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("dratarex_vault", Context.MODE_PRIVATE)

    fun read(key: String): String = preferences.getString(key, null).orEmpty()

    fun write(key: String, value: String) {
        preferences.edit().putString(key, value).commit()
    }

    fun contains(key: String): Boolean = preferences.contains(key)

    /**
     * Drops the session cookies, the CSRF token and the cached session, so the next request starts
     * signed out.
     */
    fun clearSession() {
        preferences.edit().remove(SessionCookies.KEY).remove("csrf").remove("session_cache").commit()
    }
}
