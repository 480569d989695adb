/*
 * Shows a row's outcome text beside an "Adjust" button that runs OutcomeClick for that row.
 */
package com.telrania.remote

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class OutcomeRowContent(val row: JSONObject, val client: PhoneRemoteClient, val pending: Boolean) : @Composable (() -> Unit) {
  @Composable
  override fun invoke() {
    // If "outcome" is absent, optString gives an empty string instead of throwing.
    val outcome = row.optString("outcome")
    Text(outcome)
    // Keying remember on client and row reuses the click handler across recompositions, and
    // pending disables the button.
    Button(remember(client, row) { OutcomeClick(client, row) }, enabled = pending.not(), content = { Text("Adjust") })
  }
}
