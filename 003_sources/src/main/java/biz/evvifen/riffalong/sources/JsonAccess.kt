package biz.evvifen.riffalong.sources

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** Tolerant field access: a missing or mistyped field gives null or an empty list, not an error. */

fun JsonElement?.asObject(): JsonObject? = this as? JsonObject

fun JsonObject.obj(key: String): JsonObject? = get(key) as? JsonObject

fun JsonObject.objects(key: String): List<JsonObject> =
    (get(key) as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

fun JsonElement?.objects(): List<JsonObject> =
    (this as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

/**
 * Items that are not strings are dropped, so [1, "a"] gives ["a"].
 */
fun JsonObject.strings(key: String): List<String> =
    (get(key) as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
        ?: emptyList()

fun JsonObject.string(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

/**
 * Only a bare JSON number counts; a quoted "3.5" gives null, as does JSON null.
 */
fun JsonObject.number(key: String): Double? =
    (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

/**
 * A fractional value such as 3.5 gives null rather than being cut to 3.
 */
fun JsonObject.integer(key: String): Long? =
    (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

/**
 * A quoted "true" gives null; only a bare JSON true or false counts.
 */
fun JsonObject.bool(key: String): Boolean? =
    (get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

/** The field as a string, whether it is a JSON string or a JSON integer. */
fun JsonObject.stringOrInteger(key: String): String? =
    string(key) ?: integer(key)?.toString()
