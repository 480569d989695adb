/*
 * Declares JNI bindings to the vboss_output library, which is loaded when the object is first
 * accessed.
 */
package com.telrania.domain

object NativeOutput {
    init { System.loadLibrary("vboss_output") }
    @JvmStatic external fun open(): Int
    @JvmStatic external fun start()
    @JvmStatic external fun stop()
    @JvmStatic external fun close()
    @JvmStatic external fun capture(enable: Boolean, muteLocal: Boolean)
    @JvmStatic external fun captureRead(frames: Int): FloatArray
    @JvmStatic external fun metrics(): String
}
