/*
 * Reads a stream to its end into a byte array, failing once the total would exceed limit.
 */
package com.telrania.storage.protectedcatalog

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal fun InputStream.readNBytesBounded(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) return out.toByteArray()
        // Checked before writing, so exactly limit bytes still pass.
        require(out.size() + read <= limit) { "Response exceeds size limit" }
        out.write(buffer, 0, read)
    }
}
