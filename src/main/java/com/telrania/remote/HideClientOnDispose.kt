/*
 * Disposal result that calls client.visible(false) when its effect leaves composition.
 */
package com.telrania.remote

import androidx.compose.runtime.DisposableEffectResult

internal class HideClientOnDispose(val client: PhoneRemoteClient) : DisposableEffectResult {
  override fun dispose() {
    client.visible(false)
  }
}
