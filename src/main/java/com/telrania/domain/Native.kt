/*
 * Declares JNI bindings to the telrania_android_engine library, which is loaded when the object is
 * first accessed. Most methods return strings; Engine.unwrap reads call's result as an ok/data
 * envelope.
 */
package com.telrania.domain

object Native {
    init { System.loadLibrary("telrania_android_engine") }
    @JvmStatic external fun call(input: String): String
    @JvmStatic external fun prepare(fd: Int, offset: Long, length: Long, input: String): String
    @JvmStatic external fun inspect(fd: Int, offset: Long, length: Long, mode: String): String
    @JvmStatic external fun stageCatalog(fd: Int, offset: Long, length: Long, destination: String): String
    @JvmStatic external fun castInit(bytes: ByteArray, generation: Long): String
    /**
     * ProgressiveCastMovie calls this once per fragment and passes its result to Engine.unwrap,
     * which throws on failure.
     */
    @JvmStatic external fun castFeed(key: String, init: ByteArray, fragment: ByteArray, index: Int, expected: Int, generation: Long): String
    @JvmStatic external fun castAsset(name: String): ByteArray
    @JvmStatic external fun castGeneration(generation: Long)
    @JvmStatic external fun castCancel(value: Boolean)
    @JvmStatic external fun cast(input: String): String
    @JvmStatic external fun renderCast(fd: Int, offset: Long, length: Long, input: String, destination: String, generation: Long): String
    @JvmStatic external fun cancel(value: Boolean)
}
