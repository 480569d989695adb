package com.telrania.remote

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/** One CRLF- or LF-terminated header line of at most 8 KiB, without its terminator. */
fun readLine(input: InputStream): String {
    val line = ByteArrayOutputStream()
    while (true) {
        val b = input.read()
        if (b < 0) throw EOFException("Connection closed")
        if (b == '\n'.code) return line.toString(Charsets.UTF_8.name()).removeSuffix("\r")
        check(line.size() < 8_192) { "Line too long" }
        line.write(b)
    }
}

fun readExact(input: InputStream, length: Int): ByteArray {
    val bytes = ByteArray(length)
    var read = 0
    while (read < length) {
        val n = input.read(bytes, read, length - read)
        if (n < 0) throw EOFException("Connection closed")
        read += n
    }
    return bytes
}

/** An HTTP/1.1 request with lower-cased header names and a body of at most 64 KiB. */
fun readRequest(input: InputStream): Request {
    val (method, path) = readLine(input).split(' ').also { check(it.size == 3) { "Malformed request" } }
    val headers = HashMap<String, String>()
    while (true) {
        val line = readLine(input)
        if (line.isEmpty()) break
        check(headers.size < 32 && ':' in line) { "Malformed header" }
        headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
    }
    val length = headers["content-length"]?.toInt() ?: 0
    check(length in 0..65_536) { "Body too large" }
    return Request(method, path, headers, String(readExact(input, length), Charsets.UTF_8))
}

fun response(output: OutputStream, status: Int, body: String) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    output.write(("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\nContent-Type: application/json\r\n" +
        "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
    output.write(bytes)
    output.flush()
}

/** One unmasked final text frame (RFC 6455 5.2), as a server sends it. */
fun sendFrame(output: OutputStream, payload: ByteArray) {
    val head = ByteArrayOutputStream().apply {
        write(0x81)
        when {
            payload.size < 126 -> write(payload.size)
            payload.size < 65_536 -> { write(126); write(payload.size shr 8); write(payload.size and 0xFF) }
            else -> { write(127); for (shift in 56 downTo 0 step 8) write((payload.size.toLong() shr shift).toInt() and 0xFF) }
        }
    }
    output.write(head.toByteArray())
    output.write(payload)
    output.flush()
}

/** The next text message, joining continuation frames, unmasking and skipping ping and pong. */
fun receiveFrame(input: InputStream): String {
    val message = ByteArrayOutputStream()
    while (true) {
        val (first, second) = readExact(input, 2).map { it.toInt() and 0xFF }
        val opcode = first and 0x0F
        var length = (second and 0x7F).toLong()
        if (length == 126L) length = readExact(input, 2).fold(0L) { n, b -> (n shl 8) or (b.toLong() and 0xFF) }
        else if (length == 127L) length = readExact(input, 8).fold(0L) { n, b -> (n shl 8) or (b.toLong() and 0xFF) }
        check(length in 0..(512 * 1024) && message.size() + length <= 512 * 1024) { "Frame too large" }
        val mask = if (second and 0x80 != 0) readExact(input, 4) else null
        val payload = readExact(input, length.toInt())
        if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        when (opcode) {
            0x8 -> throw EOFException("WebSocket closed")
            0x9, 0xA -> continue
            0x0, 0x1 -> message.write(payload)
            else -> throw IllegalStateException("Unsupported frame")
        }
        if (first and 0x80 != 0) return message.toString(Charsets.UTF_8.name())
    }
}

/** Sec-WebSocket-Accept for a Sec-WebSocket-Key (RFC 6455 4.2.2). */
fun websocketAccept(key: String): String = Base64.getEncoder().encodeToString(
    MessageDigest.getInstance("SHA-1").digest((key.trim() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray(Charsets.UTF_8))
)

/** 32 random bytes as 64 hex digits. */
fun randomToken(): String = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

/** SHA-256 as lower-case hex. */
fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
fun hash(text: String): String = hash(text.toByteArray(Charsets.UTF_8))

/** Compares in time that does not depend on where the texts differ. */
fun equal(a: String, b: String): Boolean = MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))

/**
 * A client TLS context that reports the SHA-256 fingerprint of the server certificate to observed
 * and, when pin is given, accepts that certificate only.
 */
fun pinnedTls(pin: String?, observed: (String) -> Unit): SSLContext {
    val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException("No client certificates")
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            val fingerprint = hash(chain.first().encoded)
            observed(fingerprint)
            if (pin != null && !equal(fingerprint, pin)) throw CertificateException("TV certificate changed")
        }
        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    }
    return SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), SecureRandom()) }
}
