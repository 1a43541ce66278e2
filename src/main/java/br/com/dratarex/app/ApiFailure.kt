/*
 * Carries a status and JSON body, using its "error" field as the message, with a Portuguese
 * fallback.
 */
package br.com.dratarex.app

import org.json.JSONObject

class ApiFailure(val status: Int, val data: JSONObject) :
    Exception(data.optString("error", "Não foi possível concluir. Tente novamente."))
