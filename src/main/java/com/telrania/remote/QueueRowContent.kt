/*
 * Renders one queue row in a lazy list, pairing its song with a SongPanel that gets the client,
 * queue size, snapshot, pending flag and offset state.
 */
package com.telrania.remote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

internal class QueueRowContent(val items: List<Any?>, val client: PhoneRemoteClient, val queueSize: State<Int>, val snap: JSONObject, val pending: Boolean, val offsetState: MutableState<String>) : @Composable ((LazyItemScope, Int) -> Unit) {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val row = items[index] as JSONObject
    // The row is passed on whole, while only its nested "song" object goes to RemoteSong.
    RemoteSong(row.getJSONObject("song"), SongPanel(client, row, queueSize, snap, pending, offsetState))
  }
}
