/*
 * Immutable snapshot of app update status; defaults describe nothing checked, downloaded or
 * offered yet.
 */
package com.telrania.ui

/**
 * Updates go through copy(), which keeps every field not named.
 */
data class AppUpdateState(
    val installed: String = "",
    val message: String = "Not checked yet",
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val done: Long = 0,
    val total: Long = 0,
    val offer: AppOffer? = null,
    val ready: Boolean = false,
    val lastChecked: Long = 0,
    val dismissed: Boolean = false
)
