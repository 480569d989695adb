/*
 * Forwards every setup call and the state flow unchanged to ProtectedDefaultSetup, giving mobile
 * code one entry point for default-library setup.
 */
package com.telrania.mobile

import android.content.Context
import android.net.Uri
import com.telrania.playback.ProtectedDefaultSetup
import com.telrania.playback.ProtectedSetupState
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

object DefaultLibrarySetup {
    /**
     * This is a getter, not a stored field, so each read returns the flow that
     * ProtectedDefaultSetup.state holds at that moment.
     */
    val state: MutableStateFlow<ProtectedSetupState> get() = ProtectedDefaultSetup.state
    fun attach(context: Context) = ProtectedDefaultSetup.attach(context)
    fun start(context: Context) = ProtectedDefaultSetup.start(context)
    fun cancel(context: Context) = ProtectedDefaultSetup.cancel(context)
    fun target(context: Context): File = ProtectedDefaultSetup.target(context)
    fun root(context: Context): Uri = ProtectedDefaultSetup.root(context)
}
