/*
 * Reads song fields from the wrapped JSON on each access; id and code throw when absent, while the
 * rest fall back to defaults.
 */
package com.telrania.domain

import org.json.JSONObject

data class Song(val json: JSONObject) {
  val id get() = json.getLong("id")
  val code get() = json.getInt("code")
  val title: String get() = json.optString("title")
  val artist: String get() = json.optString("artist")
  val user get() = json.optBoolean("user_added")
  /**
   * A missing flag counts as available.
   */
  val available get() = json.optBoolean("available", true)
  val midi get() = json.optString("kind") == "midi"
}
