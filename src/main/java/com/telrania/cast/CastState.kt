/*
 * Immutable snapshot of cast availability, activity, device name and status message for display.
 */
package com.telrania.cast

data class CastState(
    val available: Boolean = false,
    val active: Boolean = false,
    val message: String = "Cast unavailable",
    val device: String = "",
    val statusVisible: Boolean = false,
)
