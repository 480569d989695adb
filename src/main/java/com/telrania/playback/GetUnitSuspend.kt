/*
 * A suspending function with no parameters whose body does nothing.
 */
package com.telrania.playback

internal suspend fun getUnitSuspend() {}
