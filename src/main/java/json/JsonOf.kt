package json

import kotlinx.serialization.json.JsonPrimitive

/** A JSON value made from a plain one: true gives the JSON true. */
fun jsonOf(value: Boolean): JsonPrimitive = JsonPrimitive(value)
