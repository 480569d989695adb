// Stand-in for the Android Keystore (the "AndroidKeyStore" JCA provider a phone gives every app):
// EC and RSA key pairs made by the JDK from a KeyGenParameterSpec, kept in memory for the process with
// a self-signed X.509 certificate (BouncyCastle). Keys are software keys: KeyInfo says they are not
// inside secure hardware.
package com.telrania.device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.interfaces.ECKey
import java.security.interfaces.RSAKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

object Keystore {
    private class Entry(val key: PrivateKey, val certificate: X509Certificate, val spec: KeyGenParameterSpec, val created: Date)
    private val entries = ConcurrentHashMap<String, Entry>()

    /** Installs the provider (again, if another class loader's copy is there); harmless when repeated. */
    fun install() {
        val present = Security.getProvider("AndroidKeyStore")
        if (present is KeystoreProvider) return
        if (present != null) Security.removeProvider("AndroidKeyStore")
        Security.addProvider(KeystoreProvider())
    }

    private class KeystoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory Android Keystore stand-in") {
        init {
            service("KeyStore", "AndroidKeyStore") { Store() }
            service("KeyPairGenerator", "EC") { Generator("EC") }
            service("KeyPairGenerator", "RSA") { Generator("RSA") }
            service("KeyFactory", "EC") { Info() }
            service("KeyFactory", "RSA") { Info() }
        }

        private fun service(type: String, algorithm: String, make: () -> Any) =
            putService(object : Service(this, type, algorithm, make().javaClass.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = make()
            })
    }

    private class Generator(val algorithm: String) : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            val jdk = KeyPairGenerator.getInstance(algorithm)
            spec.algorithmParameterSpec?.let { jdk.initialize(it) } ?: jdk.initialize(if (spec.keySize > 0) spec.keySize else if (algorithm == "EC") 256 else 2048)
            val pair = jdk.generateKeyPair()
            val subject = X500Name(spec.certificateSubject.name)
            val holder = JcaX509v3CertificateBuilder(subject, spec.certificateSerialNumber, spec.certificateNotBefore, spec.certificateNotAfter, subject, pair.public)
                .build(JcaContentSignerBuilder(if (algorithm == "EC") "SHA256withECDSA" else "SHA256withRSA").build(pair.private))
            // Unlike Android, where a generated private key stays inside the Keystore and its
            // getEncoded() gives null, the key stored and returned here is a plain JDK key: it can
            // be encoded, and the spec's purposes, digests and user authentication are not
            // enforced.
            entries[spec.keystoreAlias] = Entry(pair.private, JcaX509CertificateConverter().getCertificate(holder), spec, Date())
            return pair
        }
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        /**
         * The chain is always this one self-signed certificate; the real Keystore returns an
         * attestation chain when the spec sets an attestation challenge.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.let { arrayOf(it.certificate) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        /**
         * Throws, while the real Keystore imports a private key with its certificate chain.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        /**
         * Throws, while the real Keystore stores trusted certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.certificate == cert }?.key
    }

    private class Info : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val (alias, entry) = entries.entries.firstOrNull { it.value.key == key }?.toPair() ?: throw InvalidKeySpecException("Not an AndroidKeyStore key")
            if (!keySpec.isAssignableFrom(KeyInfo::class.java)) throw InvalidKeySpecException("Only KeyInfo is available")
            val s = entry.spec
            val size = (key as? RSAKey)?.modulus?.bitLength() ?: (key as ECKey).params.order.bitLength()
            return keySpec.cast(KeyInfo(alias, false, KeyProperties.ORIGIN_GENERATED, size, s.keyValidityStart, s.keyValidityForOriginationEnd,
                s.keyValidityForConsumptionEnd, s.purposes, s.encryptionPaddings, s.signaturePaddings, s.digests, s.blockModes,
                s.isUserAuthenticationRequired, s.userAuthenticationValidityDurationSeconds, s.userAuthenticationType,
                false, false, false, false, false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT))
        }

        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw InvalidKeySpecException("Not supported")
        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw InvalidKeySpecException("Not supported")
        override fun engineTranslateKey(key: Key?): Key = throw InvalidKeySpecException("Not supported")
    }
}
