/*
 * Renders one search result in a lazy list, pairing the song with SongActions.
 */
package com.telrania.remote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class SearchResultContent(val items: List<Any?>, val client: PhoneRemoteClient, val pending: Boolean) : @Composable ((LazyItemScope, Int) -> Unit) {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val row = items[index] as JSONObject
    // Here the row itself is the song, not a wrapper with a "song" field.
    RemoteSong(row, SongActions(client, row, pending))
  }
}
