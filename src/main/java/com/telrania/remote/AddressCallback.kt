/*
 * Refreshes the server's displayed addresses whenever the default network's link properties change
 * or that network is lost, but only while the server is enabled.
 */
package com.telrania.remote

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import javax.net.ssl.SSLServerSocket

internal class AddressCallback(private val server: TvRemoteServer, private val serverSocket: SSLServerSocket) : ConnectivityManager.NetworkCallback() {
    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) { if (server.enabled) server.refreshAddress(serverSocket.localPort) }
    override fun onLost(network: Network) { if (server.enabled) server.refreshAddress(serverSocket.localPort) }
}
