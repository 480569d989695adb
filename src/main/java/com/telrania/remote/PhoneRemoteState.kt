package com.telrania.remote

import org.json.JSONArray
import org.json.JSONObject

/**
 * What the phone remote shows: the TV being paired or connected, its latest snapshot, the pages
 * read from it and the command in flight. The defaults describe a phone that knows no TV.
 */
data class PhoneRemoteState(
    val message: String = "Choose a TV or enter its address",
    val address: String = "",
    val fingerprint: String = "",
    val verified: Boolean = false,
    val pairing: Boolean = false,
    val connected: Boolean = false,
    val devices: List<RemoteDevice> = emptyList(),
    val snapshot: JSONObject = JSONObject(),
    val results: JSONArray = JSONArray(),
    val history: JSONArray = JSONArray(),
    val queuePage: JSONArray? = null,
    val busy: Boolean = false,
    val commandError: String = "",
    val hasMore: Boolean = false,
    val catalogRevision: String = "",
    val queuePageRevision: String = "",
)

/** A TV found by discovery; address is host:port. */
data class RemoteDevice(val name: String, val address: String)

/** The TV answered with an error status; message is its error text. */
class RemoteRejected(val status: Int, message: String) : Exception(message)
