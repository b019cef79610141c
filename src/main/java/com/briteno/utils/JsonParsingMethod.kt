package com.briteno.utils

import org.json.JSONObject

object JsonParsingMethod {
    /** The value as text: "" when the key is missing, "null" when it holds JSON null. */
    @JvmStatic
    fun getStringFromJSONObject(json: JSONObject, key: String): String = json.opt(key)?.toString() ?: ""
}
