package br.com.dratarex.app

import org.json.JSONArray
import org.json.JSONObject

/** The objects of a JSON array in order; a null array gives none, and other values are skipped. */
fun JSONArray?.rows(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
