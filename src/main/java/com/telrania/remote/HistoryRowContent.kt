/*
 * Renders one history row in a lazy list by showing the row's song with an outcome panel.
 */
package com.telrania.remote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class HistoryRowContent(val items: List<Any?>, val client: PhoneRemoteClient, val pending: Boolean) : @Composable ((LazyItemScope, Int) -> Unit) {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // This throws if the entry is not a JSONObject or lacks a "song" object.
    val row = items[index] as JSONObject
    RemoteSong(row.getJSONObject("song"), OutcomeRowContent(row, client, pending))
  }
}
