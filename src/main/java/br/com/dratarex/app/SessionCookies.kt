package br.com.dratarex.app

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the server's cookies in the vault, so the session survives a restart and the realtime
 * socket can send the same cookies.
 */
object SessionCookies {
    const val KEY = "cookies"

    fun jar(vault: SecureStore): CookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = synchronized(this@SessionCookies) {
            // A new cookie replaces the stored one with the same name, domain and path.
            val kept = stored(vault).filterNot { old ->
                cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
            }
            save(vault, kept + cookies)
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> = stored(vault).filter { it.matches(url) }
    }

    /** The stored unexpired cookies as one Cookie header value, "" when there are none. */
    fun header(vault: SecureStore): String = stored(vault).joinToString("; ") { "${it.name}=${it.value}" }

    private fun stored(vault: SecureStore): List<Cookie> = synchronized(this) {
        val saved = runCatching { JSONArray(vault.read(KEY)) }.getOrElse { JSONArray() }
        saved.rows().map { item ->
            Cookie.Builder().name(item.getString("name")).value(item.getString("value"))
                .path(item.getString("path")).expiresAt(item.getLong("expires"))
                .apply {
                    if (item.getBoolean("host_only")) hostOnlyDomain(item.getString("domain")) else domain(item.getString("domain"))
                    if (item.getBoolean("secure")) secure()
                    if (item.getBoolean("http_only")) httpOnly()
                }.build()
        }.filter { it.expiresAt > System.currentTimeMillis() }
    }

    private fun save(vault: SecureStore, cookies: List<Cookie>) {
        val live = cookies.filter { it.expiresAt > System.currentTimeMillis() }.map {
            JSONObject().put("name", it.name).put("value", it.value).put("path", it.path).put("expires", it.expiresAt)
                .put("domain", it.domain).put("host_only", it.hostOnly).put("secure", it.secure).put("http_only", it.httpOnly)
        }
        vault.write(KEY, JSONArray(live).toString())
    }
}
