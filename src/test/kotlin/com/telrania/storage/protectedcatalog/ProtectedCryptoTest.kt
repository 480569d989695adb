/*
 * Checks ProtectedCrypto's canonical JSON text and its signature check, using a fresh Ed25519 key
 * pair from Tink. canonical must sort keys, write large integers exactly and escape strings as
 * shown, and must refuse fractions, unpaired surrogates and non-ASCII keys. verify must accept
 * only an envelope with exactly manifest and signature, whose manifest matches the signed
 * canonical text.
 */
package com.telrania.storage.protectedcatalog

import com.google.crypto.tink.subtle.Ed25519Sign
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.GeneralSecurityException

@RunWith(RobolectricTestRunner::class)
class ProtectedCryptoTest {
    @Test fun canonicalSortsKeysAndEscapesStrings() {
        // 9007199254740993 is 2^53 + 1, which a double cannot hold, so the expected text shows the
        // integer kept exact.
        val value = JSONObject("""{"b":[true,null,7,9007199254740993],"a":{"z":"q\"\\\n\t\b\f\r\u0001","y":"é\ud83c\udfa4"}}""")
        val expected = """{"a":{"y":"é🎤","z":"q\"\\\n\t\b\f\r\u0001"},"b":[true,null,7,9007199254740993]}"""
        assertEquals(expected, ProtectedCrypto.canonical(value))
    }

    @Test fun canonicalRefusesFractionsBrokenSurrogatesAndNonAsciiKeys() {
        // Fractions and a lone low surrogate throw IllegalStateException, while a high surrogate
        // without a following low one, or a non-ASCII key, throws IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { ProtectedCrypto.canonical(JSONArray("[1.5]")) }
        assertThrows(IllegalArgumentException::class.java) { ProtectedCrypto.canonical("a\ud83c") }
        assertThrows(IllegalArgumentException::class.java) { ProtectedCrypto.canonical("\ud83cb") }
        assertThrows(IllegalStateException::class.java) { ProtectedCrypto.canonical("\udfa4") }
        assertThrows(IllegalArgumentException::class.java) { ProtectedCrypto.canonical(JSONObject().put("é", 1)) }
    }

    @Test fun verifyAcceptsOnlyAMatchingSignatureInAnExactEnvelope() {
        val keys = Ed25519Sign.KeyPair.newKeyPair()
        val pin = ProtectedCrypto.b64(keys.publicKey)
        val signed = JSONObject().put("version", 3).put("files", JSONArray().put("a"))
        // Signs the UTF-8 bytes of the canonical text, not JSONObject's own toString.
        val signature = ProtectedCrypto.b64(Ed25519Sign(keys.privateKey).sign(ProtectedCrypto.canonical(signed).toByteArray()))
        // Key order in transit does not matter: the canonical text is signed.
        val received = JSONObject("""{"files":["a"],"version":3}""")
        assertEquals(3, ProtectedCrypto.verify(JSONObject().put("signature", signature).put("manifest", received), pin).getInt("version"))
        assertThrows(GeneralSecurityException::class.java) {
            // Changing the version after signing fails the signature check.
            ProtectedCrypto.verify(JSONObject().put("manifest", JSONObject(received.toString()).put("version", 4)).put("signature", signature), pin)
        }
        assertThrows(IllegalArgumentException::class.java) {
            // An extra top-level field is refused even though the manifest and signature match.
            ProtectedCrypto.verify(JSONObject().put("manifest", received).put("signature", signature).put("note", "x"), pin)
        }
    }
}
