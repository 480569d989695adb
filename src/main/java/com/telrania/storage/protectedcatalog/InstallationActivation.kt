/*
 * Binds catalog licenses to this installation through an Android Keystore RSA key and turns a
 * license into a Tink StreamingAead. activate first tries the stored license offline. Otherwise it
 * checks service health and enrolls and generates the key only when none exists. It then signs a
 * server challenge and sends the certificate chain and pending enrollment id, then unwraps the
 * returned envelope and stores it atomically. The keystore alias, the enrollment file and the
 * license files under one directory are the state shared across calls. unwrap needs the key to
 * exist, since it decrypts with the private key and compares the public key fingerprint.
 */
package com.telrania.storage.protectedcatalog

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import com.google.crypto.tink.StreamingAead
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import org.json.JSONArray
import org.json.JSONObject

/**
 * Generates the installation-bound Android Keystore RSA key, enrolls it with
 * the activation service at most once, answers a fresh challenge, and opens
 * the signed per-installation license envelope.
 */
class InstallationActivation(private val context: Context) {
    /**
     * Every keystore lookup, generation and deletion uses this alias, so changing it orphans the
     * existing key and every license bound to it.
     */
    private val alias = "TelraNia-Catalog-v1"
    /**
     * AndroidKeyStore must be loaded with null before any alias query.
     */
    private val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * noBackupFilesDir is excluded from automatic backup, so license files do not travel to a
     * device lacking the matching keystore key.
     */
    private val dir = File(context.noBackupFilesDir, "catalog-activation").apply { mkdirs() }
    /**
     * Holds the enrollment response saved by generate; activateAttempt reads its enrollment_id and
     * deletes it before a re-enrollment.
     */
    private val pending = File(dir, "enrollment.json")

    /**
     * Throws when no key has been generated under the alias yet.
     */
    private fun publicKey(): PublicKey =
        store.getCertificate(alias)?.publicKey ?: error("Activation key is missing")

    /**
     * Compared with device_public_sha256 in both the challenge and the license, tying each to this
     * key.
     */
    fun fingerprint(): String = ProtectedCrypto.sha256(publicKey().encoded)

    private fun licenseFile(catalog: String, keyset: String): File {
        // Both patterns exclude path separators and dots, so the license file always stays inside
        // dir.
        require(catalog.matches(Regex("[a-zA-Z0-9-]{1,80}")) && keyset.matches(Regex("[0-9a-f]{64}")))
        return File(dir, "$catalog-$keyset.license.json")
    }

    /**
     * AtomicFile replaces target only on finishWrite, and failWrite discards partial output, so
     * readers see either the old content or the complete new bytes.
     */
    private fun writeAtomically(target: File, bytes: ByteArray) {
        val atomic = AtomicFile(target)
        val output = atomic.startWrite()
        try {
            output.write(bytes)
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
    }

    /**
     * Sends GET when body is null and JSON POST otherwise; returns parsed JSON on 2xx, throws
     * otherwise, and disconnects in every case.
     */
    private fun request(path: String, body: JSONObject? = null): JSONObject {
        val connection = URL("https://activation.catalog-service.example$path").openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        // Redirects are not followed, so a 3xx is handled as a non-2xx response and ends in an
        // exception.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "CatalogApp-Android-Activation/1")
        connection.setRequestProperty("Accept", "application/json")
        try {
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // errorStream can be null on failures, which yields the bare HTTP status error.
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                ?: error("Activation service HTTP $code")
            // Bodies over 65536 bytes throw from readNBytesBounded instead of being buffered.
            val text = stream.use { input -> input.readNBytesBounded(64 * 1024).toString(Charsets.UTF_8) }
            // Non-JSON bodies, such as HTML error pages, become an IllegalStateException carrying
            // the status code.
            val json = runCatching { JSONObject(text) }.getOrElse {
                error("Activation service returned an invalid response (HTTP $code)")
            }
            // reason keeps the raw error string, empty when the field is absent, so callers like
            // the retry path match on it; unknown codes display that string, or "HTTP code" when
            // it is missing.
            if (code !in 200..299) {
                val error = json.optString("error")
                throw ActivationFailure(
                    error,
                    when (error) {
                        "app_device_verification_not_configured" ->
                            "Protected library activation is not ready on the server. Please retry later."
                        "catalog_keys_not_provisioned" ->
                            "Protected library activation is not ready on the server. Please retry later."
                        "app_device_verification_failed" ->
                            "This device could not pass official-app/hardware verification. Existing library is preserved."
                        else -> "Activation failed: ${json.optString("error", "HTTP $code")}"
                    },
                )
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Refuses to replace an existing key. The server's attestation challenge goes into the key's
     * attestation certificate, which later reaches the server inside the certificate chain.
     */
    private fun generate(enrollment: JSONObject) {
        require(!store.containsAlias(alias)) {
            "Existing installation key must be preserved"
        }
        // Sign serves the challenge response and decrypt serves license unwrapping; unwrap's OAEP
        // parameters use SHA-256 with MGF1 SHA-1, both authorized here.
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        generator.initialize(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_DECRYPT,
            )
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setAttestationChallenge(
                    ProtectedCrypto.decode(enrollment.getString("attestation_challenge_b64")),
                )
                .build(),
        )
        // Persist the enrollment before the key pair is generated.
        writeAtomically(pending, enrollment.toString().toByteArray(Charsets.UTF_8))
        // From here containsAlias is true, so later attempts skip enrollment and reuse this key.
        generator.generateKeyPair()
    }

    /**
     * Verifies the envelope, checks that the license matches catalog, keyset, this installation's
     * fingerprint and the supported formats, then RSA-OAEP decrypts the wrapped Tink keyset.
     */
    fun unwrap(envelope: JSONObject, catalog: String, keyset: String): StreamingAead {
        val license = ProtectedCrypto.verify(envelope)
        require(
            license.getString("format") == "VBPC1-LICENSE" &&
                license.getString("catalog_id") == catalog &&
                license.getString("keyset_id") == keyset &&
                license.getInt("protocol") == 1,
        ) { "License does not match this catalog" }
        require(license.getString("device_public_sha256") == fingerprint()) {
            "License belongs to another installation"
        }
        // Any non-null offline_expiry is rejected.
        require(license.isNull("offline_expiry")) { "Unsupported expiring license" }
        require(license.getString("keyset_encoding") == "Tink-BinaryKeyset")
        require(license.getString("wrap_algorithm") == "RSA-OAEP-SHA256-MGF1-SHA1") {
            "Unsupported license wrapping"
        }
        // These parameters must match the wrap_algorithm string: SHA-256 digest, MGF1 with SHA-1,
        // empty label.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            store.getKey(alias, null),
            OAEPParameterSpec(
                "SHA-256",
                "MGF1",
                MGF1ParameterSpec.SHA1,
                PSource.PSpecified.DEFAULT,
            ),
        )
        // Throws if the keyset was wrapped for a different key.
        val tinkKeyset = cipher.doFinal(ProtectedCrypto.decode(license.getString("wrapped_keyset")))
        try {
            // Authenticate the exact Tink binary object before Tink sees bytes.
            require(ProtectedCrypto.sha256(tinkKeyset) == keyset) { "License keyset identity mismatch" }
            return ProtectedCrypto.primitive(tinkKeyset)
        } finally {
            // Clears the plaintext keyset whether the checks pass or fail.
            tinkKeyset.fill(0)
        }
    }

    /**
     * Uses no network; throws if the file is missing, unparsable or fails any unwrap check.
     */
    fun offline(catalog: String, keyset: String): StreamingAead =
        unwrap(JSONObject(licenseFile(catalog, keyset).readText()), catalog, keyset)

    /**
     * Permits at most one enrollment restart.
     */
    fun activate(catalog: String, keyset: String, progress: (String) -> Unit): StreamingAead =
        activateAttempt(catalog, keyset, progress, allowRetry = true)

    private fun activateAttempt(
        catalog: String,
        keyset: String,
        progress: (String) -> Unit,
        allowRetry: Boolean,
    ): StreamingAead {
        val license = licenseFile(catalog, keyset)
        // runCatching with an inline non-local return: success returns at once, any failure falls
        // through to online activation.
        if (license.isFile && store.containsAlias(alias)) {
            runCatching { return offline(catalog, keyset) }
        }
        progress("Checking activation service…")
        // A missing or false issuance_ready stops activation before any key is created.
        check(request("/health").optBoolean("issuance_ready")) {
            "Protected library activation is not ready on the server. " +
                "Existing library is preserved; please retry later."
        }
        // One key serves every catalog; enrollment happens only when it is absent.
        if (!store.containsAlias(alias)) {
            progress("Registering this installation…")
            generate(
                request(
                    "/v1/activation/enrollment",
                    JSONObject().put("protocol", 1).put("catalog_id", catalog),
                ),
            )
        }
        val privateKey = store.getKey(alias, null) as PrivateKey
        val keyInfo = KeyFactory.getInstance("RSA", "AndroidKeyStore")
            .getKeySpec(privateKey, KeyInfo::class.java)
        // Only hardware-backed keys are eligible for activation.
        check(keyInfo.isInsideSecureHardware) {
            "Protected catalog activation requires a hardware-backed Android key. " +
                "Emulator/software keys are not eligible."
        }
        // chunked(64) splits the base64 text into PEM lines; for example, 392 characters become
        // six 64-character lines and one of 8.
        val pem = buildString {
            append("-----BEGIN PUBLIC KEY-----\n")
            append(ProtectedCrypto.b64(publicKey().encoded).chunked(64).joinToString("\n"))
            append("\n-----END PUBLIC KEY-----\n")
        }
        val challenge = request(
            "/v1/activation/challenge",
            JSONObject().put("protocol", 1).put("catalog_id", catalog).put("public_key_pem", pem),
        )
        // A mismatch throws before anything is signed.
        require(challenge.getString("device_public_sha256") == fingerprint())
        // Signs the decoded challenge bytes with the keystore private key to prove possession of
        // it.
        val sigAlg = Signature.getInstance("SHA256withRSA").apply {
            initSign(privateKey)
            update(ProtectedCrypto.decode(challenge.getString("challenge_b64")))
        }.sign()
        val completion = JSONObject()
            .put("challenge_id", challenge.getString("challenge_id"))
            .put("signature_b64", ProtectedCrypto.b64(sigAlg))
        if (pending.isFile) {
            completion.put(
                "enrollment_id",
                JSONObject(pending.readText()).getString("enrollment_id"),
            )
        }
        // The chain includes the attestation certificate carrying the enrollment challenge.
        completion.put(
            "certificate_chain_b64",
            JSONArray(store.getCertificateChain(alias).map { ProtectedCrypto.b64(it.encoded) }),
        )
        progress("Verifying app and device…")
        val envelope = runCatching {
            request("/v1/activation/complete", completion)
        }.getOrElse { failure ->
            // Only while no license exists here is the key retired and enrollment restarted once.
            if (allowRetry && failure is ActivationFailure &&
                failure.reason == "enrollment_expired_or_used" &&
                dir.listFiles().orEmpty().none { it.name.endsWith(".license.json") }
            ) {
                // Deleting the key strands every license bound to its fingerprint, hence the
                // no-license check; recursing with allowRetry false caps restarts at one.
                store.deleteEntry(alias)
                pending.delete()
                return activateAttempt(catalog, keyset, progress, allowRetry = false)
            }
            throw failure
        }
        // Unwrapping before saving means only envelopes that pass every check are written; on
        // failure the previous license file is left as it was.
        val value = unwrap(envelope, catalog, keyset)
        writeAtomically(license, envelope.toString().toByteArray(Charsets.UTF_8))
        return value
    }
}
