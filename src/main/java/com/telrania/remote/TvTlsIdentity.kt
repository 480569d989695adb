/*
 * Keeps one persistent P-256 EC key pair with a self-signed certificate in the Android Keystore,
 * creating it only when the alias is absent. It exposes that certificate, a fingerprint derived
 * from the certificate's encoding, and a server-side SSLContext whose key manager serves the
 * single alias for EC key types only.
 */
package com.telrania.remote

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import javax.security.auth.x500.X500Principal

class TvTlsIdentity(context: Context) {
    private val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * The suffix is the first 16 characters of the hash of the files-directory path, so each
     * distinct path gets its own key entry.
     */
    private val alias = "vboss-a9-tv-tls-ec-v1-" + hash(context.filesDir.absolutePath).take(16)

    init {
        // Generating only when the alias is absent keeps the same key, certificate and fingerprint
        // across instances and restarts.
        if (!ks.containsAlias(alias)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            // Validity starts one day (86,400,000 ms) back, so peers whose clocks lag by up to a
            // day still accept it, and ends 7,300 days ahead, ignoring leap days.
            generator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                    .setCertificateSubject(X500Principal("CN=TelraNia TV"))
                    .setCertificateSerialNumber(BigInteger(160, SecureRandom()))
                    .setCertificateNotBefore(Date(System.currentTimeMillis() - 24L * 60L * 60L * 1000L))
                    .setCertificateNotAfter(Date(System.currentTimeMillis() + 20L * 365L * 24L * 60L * 60L * 1000L))
                    .build()
            )
            generator.generateKeyPair()
        }
    }

    val certificate: X509Certificate get() = ks.getCertificate(alias) as X509Certificate
    val fingerprint: String get() = hash(certificate.encoded)

    // Server-side TLS context backed by the keystore EC identity; no client certificates are offered.
    val context: SSLContext
        get() {
            val manager = object : X509ExtendedKeyManager() {
                // Returning null for non-EC key types keeps cipher suites that need an RSA key
                // from being chosen.
                override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?) = if (keyType?.startsWith("EC") == true) alias else null
                override fun chooseEngineServerAlias(keyType: String?, issuers: Array<Principal>?, engine: SSLEngine?) = if (keyType?.startsWith("EC") == true) alias else null
                override fun getCertificateChain(alias: String?) = arrayOf(certificate)
                // The qualified alias is needed because the parameter shadows it; keystore entries
                // here take no password, hence null.
                override fun getPrivateKey(alias: String?) = ks.getKey(this@TvTlsIdentity.alias, null) as PrivateKey
                override fun getServerAliases(keyType: String?, issuers: Array<Principal>?) = if (keyType?.startsWith("EC") == true) arrayOf(alias) else null
                override fun chooseClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, socket: Socket?): String? = null
                override fun getClientAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? = null
            }
            // Each read builds a fresh key manager and context; null trust managers select the
            // platform defaults.
            return SSLContext.getInstance("TLS").apply { init(arrayOf<KeyManager>(manager), null, SecureRandom()) }
        }
}
