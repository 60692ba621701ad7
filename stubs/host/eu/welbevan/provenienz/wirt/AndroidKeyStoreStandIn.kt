/*
 * Stand-in (stubs/): the device's AndroidKeyStore, which Robolectric lacks. A JCA provider named
 * "AndroidKeyStore" whose KeyStore keeps the secret keys that its AES KeyGenerator makes for a
 * KeyGenParameterSpec; the keys stay in this process. Installed by the start and by the tests.
 */
package eu.welbevan.provenienz.wirt

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {

    private val schluessel = ConcurrentHashMap<String, SecretKey>()

    /** Registers the provider once. */
    @Synchronized
    fun installiere() {
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "Stand-in for the device keystore") {
            init {
                put("KeyStore.AndroidKeyStore", Speicher::class.java.name)
                put("KeyGenerator.AES", Erzeuger::class.java.name)
            }
        })
    }

    class Speicher : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = schluessel[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            schluessel[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            schluessel[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            schluessel.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(schluessel.keys.toList())
        override fun engineContainsAlias(alias: String) = schluessel.containsKey(alias)
        override fun engineSize() = schluessel.size
        override fun engineIsKeyEntry(alias: String) = schluessel.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Storing does nothing here, whereas the real AndroidKeyStore throws
         * UnsupportedOperationException.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * A non-null stream is ignored here, whereas the real AndroidKeyStore rejects it with
         * IllegalArgumentException.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Erzeuger : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var zufall = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec expected")
            random?.let { zufall = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also(zufall::nextBytes)
            // The key is a SecretKeySpec whose getEncoded gives the raw bytes, and the spec's
            // purposes, block modes and authentication settings are never applied; real
            // AndroidKeyStore keys give null from getEncoded, and that keystore enforces those
            // settings.
            return SecretKeySpec(bytes, "AES").also { schluessel[s.keystoreAlias] = it }
        }
    }
}
