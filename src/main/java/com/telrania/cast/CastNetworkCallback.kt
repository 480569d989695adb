/*
 * Watches the network a Cast session was opened on and posts its reactions to the main thread,
 * where they are ignored once a newer generation exists.
 */
package com.telrania.cast

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import java.net.Inet4Address

class CastNetworkCallback(
    private val network: Network,
    private val generation: Long,
    private val connectivity: ConnectivityManager,
    private val address: Inet4Address,
) : ConnectivityManager.NetworkCallback() {
    override fun onLinkPropertiesChanged(n: Network, lp: LinkProperties) {
        // Changes on either the session's own network or the currently active network are
        // considered.
        if (n != network && n != connectivity.activeNetwork) return
        val currentAddresses = lp.linkAddresses.filter { it.address is Inet4Address }
        // An empty IPv4 list is ignored, and the session disconnects only when addresses exist and
        // none of them matches the address the session started with.
        if (currentAddresses.isNotEmpty() && currentAddresses.none { it.address == address }) CastController.mainHandler.post {
            if (CastController.currentGeneration == generation) CastController.disconnect("Wi-Fi address changed; reconnect Cast")
        }
    }

    override fun onLost(n: Network) { if (n == network) CastController.mainHandler.post {
        if (CastController.currentGeneration == generation) CastController.suspendControl(-2)
    } }
}
