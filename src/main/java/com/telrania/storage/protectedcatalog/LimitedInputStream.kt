/*
 * Counts bytes returned by both read methods and throws IllegalArgumentException once the running
 * total exceeds limit; bytes already returned stay with the caller.
 */
package com.telrania.storage.protectedcatalog

import java.io.FilterInputStream
import java.io.InputStream

internal class LimitedInputStream(
    input: InputStream,
    private val limit: Long,
) : FilterInputStream(input) {
    private var bytesRead = 0L

    override fun read(): Int {
        val value = super.read()
        if (value >= 0) charged(1L)
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val count = super.read(buffer, offset, length)
        if (count > 0) charged(count.toLong())
        return count
    }

    private fun charged(count: Long) {
        bytesRead += count
        // With limit 10, reads of 6 and 4 pass and one more byte throws.
        require(bytesRead <= limit)
    }
}
