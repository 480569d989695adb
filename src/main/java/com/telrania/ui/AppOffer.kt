/*
 * Holds one verified release offer: version, size, hashes, signer, download URLs and device
 * requirements.
 */
package com.telrania.ui

data class AppOffer(val sequence: Int, val packageId: String, val versionCode: Long,
    val versionName: String, val notes: List<String>, val bytes: Long, val hash: String,
    val signer: String, val urls: List<String>, val minSdk: Int, val abis: List<String>,
    val releasedAt: String)
