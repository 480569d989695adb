/*
 * Checks that readNBytesBounded and LimitedInputStream accept exactly the limit and throw once a
 * stream holds more, whether read by single byte, into an array, or all at once.
 */
package com.telrania.storage.protectedcatalog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayInputStream

class BoundedReadTest {
    @Test fun readNBytesBoundedAllowsTheLimitAndRefusesOneMore() {
        // 20000 bytes at a limit of 20000 pass, and 20001 throw.
        assertEquals(20000, ByteArrayInputStream(ByteArray(20000)).readNBytesBounded(20000).size)
        assertThrows(IllegalArgumentException::class.java) { ByteArrayInputStream(ByteArray(20001)).readNBytesBounded(20000) }
    }

    @Test fun limitedStreamChargesEveryReadForm() {
        val exact = LimitedInputStream(ByteArrayInputStream(ByteArray(10)), 10)
        assertEquals(9, exact.read(ByteArray(9)))
        // The tenth byte reads as 0 because the array is zero-filled; it is not end of stream.
        assertEquals(0, exact.read())
        assertEquals(-1, exact.read(ByteArray(4)))
        assertEquals(-1, exact.read())
        val over = LimitedInputStream(ByteArrayInputStream(ByteArray(11)), 10)
        assertEquals(10, over.read(ByteArray(10), 0, 10))
        // Once the limit is used up, a stream with more bytes throws instead of returning -1.
        assertThrows(IllegalArgumentException::class.java) { over.read() }
        assertThrows(IllegalArgumentException::class.java) { LimitedInputStream(ByteArrayInputStream(ByteArray(11)), 10).readAllBytes() }
    }
}
