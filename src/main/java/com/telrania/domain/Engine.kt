/*
 * Sends JSON requests to the native engine and unwraps its reply envelopes. call builds an object
 * holding op and the named arguments, passes it to Native.call, and unwrap returns the data field
 * or throws.
 */
package com.telrania.domain

import org.json.JSONArray
import org.json.JSONObject

object Engine {
    /**
     * A missing or false ok raises IllegalStateException with the error text. A missing data field
     * makes get throw JSONException.
     */
    fun unwrap(raw: String): Any { val envelope = JSONObject(raw); if (!envelope.optBoolean("ok")) error(envelope.optString("error", "Native operation failed")); return envelope.get("data") }
    /**
     * Null arguments become JSONObject.NULL so the key is still sent.
     */
    fun call(op: String, vararg args: Pair<String, Any?>): Any = unwrap(Native.call(JSONObject().put("op", op).apply { args.forEach { put(it.first, it.second ?: JSONObject.NULL) } }.toString()))
    fun settings(): JSONObject = call("settings") as JSONObject
    fun search(query: String, filter: String = "all", offset: Int = 0, field: String = "all", limit: Int = 100): JSONArray = call("search", "query" to query, "filter" to filter, "offset" to offset, "field" to field, "limit" to limit) as JSONArray
    fun queue(): JSONArray = call("queue") as JSONArray
    fun control(action: String, vararg args: Pair<String, Any?>): Any = call("control", "action" to action, *args)
}

/**
 * Throws JSONException if any element is not an object.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
