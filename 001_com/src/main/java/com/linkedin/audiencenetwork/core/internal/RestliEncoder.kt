package com.linkedin.audiencenetwork.core.internal

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * This object provides REST.li query param encoding helper functions.
 */
object RestliEncoder {
    private const val restliUrlObjectStart = "("
    private const val restliUrlObjectEnd = ")"
    private const val restliUrlKeyValueSeparator = ":"
    private const val restliUrlParamSeparator = ","
    private const val restliUrlListDeclaration = "List"
    private const val restliUrlEmptyString = "''"

    /**
     * Returns the literal '' when encoding throws.
     */
    fun getEncodedValue(value: JsonElement): String =
        try {
            encode(value)
        } catch (e: Exception) {
            null
        } ?: restliUrlEmptyString

    /**
     * URLEncoder also escapes ( ) : and , so encoded keys and values can never be mistaken for the
     * separators added around them. An empty string is written as ''.
     */
    private fun encode(stringToEncode: String): String =
        if (stringToEncode.isEmpty()) restliUrlEmptyString else URLEncoder.encode(stringToEncode, "UTF-8")

    private fun encode(parameter: JsonElement): String =
        when (parameter) {
            is JsonPrimitive -> encode(parameter.content)
            is JsonArray -> encode(parameter)
            is JsonObject -> encode(parameter)
        }

    // Format: (key1:value1,key2:value2)
    private fun encode(map: JsonObject): String =
        map.entries.map { (key, value) -> encode(key) + restliUrlKeyValueSeparator + encode(value) }
            .joinToString(separator = restliUrlParamSeparator).let {
                restliUrlObjectStart + it + restliUrlObjectEnd
            }

    // Format: List(item1,item2)
    private fun encode(list: JsonArray): String =
        list.map {
            encode(it)
        }.joinToString(separator = restliUrlParamSeparator).let {
            restliUrlListDeclaration + restliUrlObjectStart + it + restliUrlObjectEnd
        }
}
