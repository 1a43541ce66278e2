/*
 * Looks up a 14-digit company registration number through a JSON HTTP API and reshapes the reply
 * into a flat object of name, status and address fields. cnpj checks the input, builds the URL
 * from the dratarex.brasilapi system property or its default host, then fetches through get on the
 * IO dispatcher. Failures surface as exceptions carrying Portuguese user-facing messages.
 */
package br.com.dratarex.app

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class BusinessRepository {
    /**
     * Redirects are not followed, so a 3xx reply fails the isSuccessful check instead of being
     * fetched from another location; each call is cut off after 10 seconds.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    private suspend fun get(url: String): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).header("Accept", "application/json").build()
        client.newCall(request).awaitResponse().use { response ->
            require(response.isSuccessful) {
                // Only 404 gets its own message; every other non-2xx code shares the retry
                // message.
                if (response.code == 404) "Cadastro não encontrado." else "Consulta indisponível. Tente novamente."
            }
            val body = checkNotNull(response.body) { "Resposta vazia." }
            // Response bodies are capped at 256 KiB
            require(body.contentLength() <= 256 * 1024) { "Resposta inválida." }
            // Content-Length is -1 when unknown, which passes the check above, so one byte past
            // the cap is read: getting 262145 bytes means the body is too large.
            val bytes = body.byteStream().readNBytes(256 * 1024 + 1)
            require(bytes.size <= 256 * 1024) { "Resposta inválida." }
            JSONObject(String(bytes, Charsets.UTF_8))
        }
    }

    suspend fun cnpj(value: String): JSONObject {
        require(value.matches(Regex("[0-9]{14}")) && validBusinessDocument(value))
        val company = get(System.getProperty("dratarex.brasilapi", "https://brasilapi.com.br") + "/api/cnpj/v1/$value")
        // Only digits are compared, so a formatted number in the reply still matches the requested
        // one.
        val document = company.optString("cnpj").filter(Char::isDigit)
        val legalName = company.optString("razao_social")
        require(document == value && legalName.isNotBlank() && (company.has("situacao_cadastral") || company.has("codigo_situacao_cadastral"))) { "Cadastro empresarial incompleto." }
        val name = company.optString("nome_fantasia").ifBlank { legalName }
        val status = company.optString("situacao_cadastral").ifBlank { company.optString("codigo_situacao_cadastral") }
        val cep = company.optString("cep").filter(Char::isDigit)
        val street = listOf(company.optString("descricao_tipo_de_logradouro"), company.optString("logradouro")).filter(String::isNotBlank).joinToString(" ")
        return JSONObject().put("name", name).put("legal_name", legalName).put("registration_status", status).put("registration_status_label", company.optString("descricao_situacao_cadastral")).put("started_at", company.optString("data_inicio_atividade")).put("cep", cep).put("street", street).put("number", company.optString("numero")).put("complement", company.optString("complemento")).put("district", company.optString("bairro")).put("city", company.optString("municipio")).put("state", company.optString("uf"))
    }
}
