@file:JvmName("EngineKt")

package com.telrania.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Throws if any element is not a JSON object.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
