/*
 * Stand-in for the device keystore (the "AndroidKeyStore" JCA provider that Android installs; the
 * Robolectric sandbox has none). It generates AES and HmacSHA256 keys under the alias that their
 * KeyGenParameterSpec names and finds them again by alias, for as long as the process lives. The
 * host installs it with Security.addProvider.
 */
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the device keystore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
    put("KeyGenerator.HmacSHA256", HmacGenerator::class.java.name)
  }

  abstract class Generator(private val algorithm: String, private val bytes: Int) : KeyGeneratorSpi() {
    private var alias: String? = null

    /**
     * Only the alias is read from the spec, and its key size, purposes and other settings are
     * ignored, so every key is 32 bytes and usable for any operation; the Android keystore honours
     * those settings.
     */
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      alias = (params as KeyGenParameterSpec).keystoreAlias
    }

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is required")

    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

    override fun engineGenerateKey(): SecretKey {
      // This key exposes its raw bytes through getEncoded, whereas a key from the Android keystore
      // returns null there.
      val key = SecretKeySpec(ByteArray(bytes).also { SecureRandom().nextBytes(it) }, algorithm)
      keys[checkNotNull(alias)] = key
      return key
    }
  }

  class AesGenerator : Generator("AES", 32)

  class HmacGenerator : Generator("HmacSHA256", 32)

  /** Holds keys only; nothing is loaded from or stored to a stream. */
  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      keys[alias] = key
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()

    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineSize(): Int = keys.size

    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
  }

  private companion object {
    val keys = ConcurrentHashMap<String, Key>()
  }
}
