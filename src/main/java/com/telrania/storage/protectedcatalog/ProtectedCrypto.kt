/*
 * Verifies signed catalog manifests and builds Tink streaming-AEAD primitives for catalog files.
 * canonical turns a JSON value into one fixed string; verify checks that string against an Ed25519
 * signature under a pinned public key before returning the manifest, and aad reuses it to bind a
 * catalog and file name into associated data. quote does the string escaping that canonical needs.
 * primitive reads a binary cleartext keyset after registering the streaming-AEAD config, so the
 * keyset's key types can be resolved.
 */
package com.telrania.storage.protectedcatalog

import com.google.crypto.tink.BinaryKeysetReader
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.StreamingAead
import com.google.crypto.tink.streamingaead.StreamingAeadConfig
import com.google.crypto.tink.subtle.Ed25519Verify
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64

object ProtectedCrypto {
    const val activationUrl = "https://activation.vendor.example"
    const val catalogId = "52b8ef9e-5caa-4efe-9a81-264a24092666"
    const val manifestUrl = "https://activation.vendor.example/manifests/catalog.json"
    const val publisher = "a6T8CmMcXRozGIX/g/dAPg7nVEyb3FGvrP+cNnNJCVY="

    /**
     * Lower-case hex with two digits per byte, so a digest is always 64 characters.
     */
    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)
    private fun quote(value: String) = buildString {
        append('"')
        var index = 0
        while (index < value.length) {
            val char = value[index++]
            when (char) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                '\b' -> append("\\b")
                '\u000C' -> append("\\f")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> when {
                    char < ' ' -> append("\\u%04x".format(char.code))
                    // A high surrogate must be followed by a low one and the pair is copied as is;
                    // a lone surrogate of either kind throws.
                    char.isHighSurrogate() -> {
                        require(index < value.length && value[index].isLowSurrogate())
                        append(char).append(value[index++])
                    }
                    char.isLowSurrogate() -> error("Invalid Unicode")
                    else -> append(char)
                }
            }
        }
        append('"')
    }
    // Deterministic serialization for signing: sorted ASCII keys, integers only, no whitespace.
    fun canonical(value: Any?): String = when {
        value == null || value == JSONObject.NULL -> "null"
        value is JSONObject -> {
            val keys = value.keys().asSequence().toList().sorted()
            // Keys must be printable ASCII, so the String sort matches code-point order; for
            // example, "b", "a" and "B" come out as "B", "a", "b".
            require(keys.all { key -> key.all { it.code in 32..126 } }) { "Unsupported signed field" }
            keys.joinToString(",", "{", "}") { key -> quote(key) + ":" + canonical(value[key]) }
        }
        value is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value[it]) }
        value is String -> quote(value)
        value is Boolean -> value.toString()
        // Doubles and other number types reach the error branch, so a manifest holding 1.5 cannot
        // be canonicalized or verified.
        value is Int || value is Long -> value.toString()
        else -> error("Unsupported signed JSON number/type")
    }
    fun verify(envelope: JSONObject, pin: String = publisher): JSONObject {
        // The signature covers the canonical form of the manifest object, not the received text,
        // so key order and whitespace in the input do not affect it.
        require(envelope.length() == 2 && envelope.has("manifest") && envelope.has("signature")) { "Invalid signed envelope" }
        val manifest = envelope.getJSONObject("manifest")
        // Ed25519Verify throws on a mismatch, so reaching the return means the manifest passed.
        Ed25519Verify(decode(pin)).verify(decode(envelope.getString("signature")), canonical(manifest).toByteArray())
        return manifest
    }
    /**
     * Keys are sorted, so the bytes always read as catalog, file, then format.
     */
    fun aad(catalog: String, file: String) = canonical(JSONObject().put("format", "VBPC1-TINK").put("catalog", catalog).put("file", file)).toByteArray()
    /**
     * Keysets shorter than 32 or longer than 4096 bytes are refused before parsing.
     */
    fun primitive(binary: ByteArray): StreamingAead { require(binary.size in 32..4096); StreamingAeadConfig.register(); return CleartextKeysetHandle.read(BinaryKeysetReader.withBytes(binary)).getPrimitive(StreamingAead::class.java) }
}
