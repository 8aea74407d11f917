package expo.modules.jambomedia.offline

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.Key
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

/**
 * Key material for the JAMBO offline vault.
 *
 *  - An AES-GCM **wrapping** key in the Android Keystore seals the per-install cache secret (IV
 *    prepended). A HMAC-SHA256 **MAC** key (also Keystore-rooted) authenticates payloads
 *    ([macHex] / [macMatches]).
 *
 * The cache secret is kept in a **Keystore-sealed local file** under the app's internal storage,
 * so it is never stored in plaintext; it is fetched by [cacheSecret].
 */
internal object VaultKeys {

    /** AES-GCM wrapping key alias inside AndroidKeyStore. */
    private const val WRAP_KEY_ALIAS = "jambo.offline.wrap.v1"

    /** HMAC-SHA256 key alias. */
    private const val MAC_KEY_ALIAS = "jambo.offline.mac.v1"

    /** 16-byte / 128-bit cache secret length. */
    private const val CACHE_SECRET_BYTES = 16

    /** GCM tag bits and IV length. */
    private const val GCM_TAG_BITS = 128
    private const val GCM_IV_BYTES = 12

    private const val KEYSTORE = "AndroidKeyStore"

    /** Sync barrier for lazy cache-secret creation. */
    private val lock = Any()

    /** The in-process resolved cache secret (memoised after first create/unwrap). */
    @Volatile
    private var cachedSecret: ByteArray? = null

    /**
     * Returns the per-install 16-byte cache secret.
     *
     * On the first call a fresh 128-bit random secret is minted and **wrapped** by the Keystore
     * AES-GCM key (IV prepended); subsequent calls return the **same** secret recovered from the
     * Keystore-encrypted blob.
     */
    fun cacheSecret(context: Context): ByteArray {
        // Lock-free fast path; the @Volatile field makes a secret published by another thread
        // visible here without synchronising.
        cachedSecret?.let { return it }
        return synchronized(lock) {
            // Checked again under the lock, since another thread may have resolved the secret
            // while this one waited.
            cachedSecret?.let { return@synchronized it }
            val file = secretFile(context)
            val secret = if (file.exists()) {
                // Any unwrap failure (truncated blob, tag mismatch, replaced key) falls back to a
                // new secret that overwrites the file, so the old secret is lost for good.
                runCatching { unwrap(file.readBytes()) }.getOrNull()
                    ?: run {
                        // Stored blob is unrecoverable → mint and persist a new secret.
                        freshSecret(context, file)
                    }
            } else {
                freshSecret(context, file)
            }
            cachedSecret = secret
            secret
        }
    }

    /**
     * HMAC-SHA256 of [payload] (keyed by the Keystore-rooted MAC key), returned as a lowercase
     * hex string.
     */
    fun macHex(payload: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(macKey())
        val digest = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes, so the result is always 64 lowercase hex characters; "%02x"
        // renders a negative byte such as -1 as "ff".
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Constant-time compare of the MAC of [payload] against [expectedHexMac]. A null or empty
     * expected MAC never matches.
     */
    fun macMatches(payload: String, expectedHexMac: String?): Boolean {
        if (expectedHexMac.isNullOrEmpty()) return false
        val actual = macHex(payload)
        // Only the length can leak timing here, and a valid MAC is always 64 characters.
        // Comparison is case-sensitive, so an uppercase hex MAC never matches.
        if (actual.length != expectedHexMac.length) return false
        var diff = 0
        for (i in actual.indices) {
            // Differences are OR-ed together so every character is visited whatever the first
            // mismatch.
            diff = diff or (actual[i].code xor expectedHexMac[i].code)
        }
        return diff == 0
    }

    /**
     * Drops the cached cache-secret and deletes its wrapped file, so the next [cacheSecret] call
     * mints a **new** secret. The Keystore keys themselves are left intact.
     */
    fun forgetCacheSecret(context: Context) = synchronized(lock) {
        cachedSecret = null
        secretFile(context).delete()
        Unit
    }

    // ── Internal helpers ──────────────────────────────────────────────────────────────────

    /** Local file holding the wrapped cache secret: `filesDir/jambo-offline/.cache-key`. */
    private fun secretFile(context: Context): File {
        val dir = File(context.filesDir, "jambo-offline")
        dir.mkdirs()
        return File(dir, ".cache-key")
    }

    /** Mint a fresh secret, persist its Keystore-wrapped form, return the plaintext secret. */
    private fun freshSecret(context: Context, file: File): ByteArray {
        val secret = ByteArray(CACHE_SECRET_BYTES).also { SecureRandom().nextBytes(it) }
        file.writeBytes(wrap(secret))
        return secret
    }

    /** AES-GCM seal: prepend the IV to the ciphertext. */
    private fun wrap(plain: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, wrapKey())
        // The cipher picked the IV during init; it must be stored with the ciphertext because
        // decryption cannot proceed without it.
        val iv = c.iv
        val ct = c.doFinal(plain)
        return iv + ct
    }

    /** AES-GCM open: read the 12-byte IV prefix, then decrypt the remainder. */
    private fun unwrap(blob: ByteArray): ByteArray {
        // A blob must hold the 12-byte IV plus at least one ciphertext byte; anything shorter
        // throws and is treated as unrecoverable.
        require(blob.size > GCM_IV_BYTES) { "The wrapped cache key is truncated." }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag length must equal the one used when sealing, 128 bits being the GCM default.
        c.init(Cipher.DECRYPT_MODE, wrapKey(), GCMParameterSpec(GCM_TAG_BITS, blob, 0, GCM_IV_BYTES))
        return c.doFinal(blob, GCM_IV_BYTES, blob.size - GCM_IV_BYTES)
    }

    /** The Keystore-resident AES/GCM wrapping key (creates it if absent). */
    private fun wrapKey(): Key = existing(WRAP_KEY_ALIAS) ?: run {
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(
                WRAP_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        gen.generateKey()
    }

    /** The Keystore-resident HMAC-SHA256 MAC key (creates it if absent). */
    private fun macKey(): Key = existing(MAC_KEY_ALIAS) ?: run {
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KEYSTORE)
        gen.init(KeyGenParameterSpec.Builder(MAC_KEY_ALIAS, KeyProperties.PURPOSE_SIGN).build())
        gen.generateKey()
    }

    /** Look up an existing Keystore entry by alias, or null if absent or unreadable. */
    private fun existing(alias: String): Key? = runCatching {
        // A failed lookup reads as absent, so the caller generates a new key under the alias and
        // blobs sealed with the old key stop opening.
        KeyStore.getInstance(KEYSTORE).apply { load(null) }.getKey(alias, null)
    }.getOrNull()
}
