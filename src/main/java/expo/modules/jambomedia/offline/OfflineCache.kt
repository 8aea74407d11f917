package expo.modules.jambomedia.offline

import android.content.Context
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.AesCipherDataSink
import androidx.media3.datasource.AesCipherDataSource
import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * The single ExoPlayer [SimpleCache] every reader and writer opens.
 *
 * One directory, one cache: a single instance is shared instead of opening several over the same
 * directory.
 *
 * The cache key never contains the signed URL.  For `jambo://download/{uuid}` URIs the key is
 * derived from the UUID.
 */
internal object OfflineCache {

  /**
   * Relative to filesDir, so the cache lives in app-private storage and goes away when the app is
   * uninstalled.
   */
  private const val DIRECTORY = "jambo-offline/media"

  /**
   * Volatile so the unlocked fast-path read in get() sees an instance published by another thread.
   */
  @Volatile private var cache: SimpleCache? = null

  /**
   * The metadata database behind [cache], created once and shared by every caller so that only one
   * [StandaloneDatabaseProvider] exists.
   */
  @Volatile private var database: DatabaseProvider? = null

  /**
   * One lock guards both lazy fields and wipe(); databaseProvider() is called inside get() while
   * this lock is held, which works because JVM monitors are reentrant.
   */
  private val lock = Any()

  /**
   * Cache key for a Jambo download URI: the UUID-based key from [SignedUrlResolver]; any other URI
   * falls back to ExoPlayer's default key.
   */
  private val JAMBO_CACHE_KEYS = CacheKeyFactory { dataSpec ->
    val uuid = SignedUrlResolver.uuidOf(dataSpec.uri)
    // Keying on the UUID keeps a cached download valid after its signed URL changes, since each
    // resolution yields a fresh URL.
    if (uuid != null) SignedUrlResolver.cacheKeyOf(uuid) else CacheKeyFactory.DEFAULT.buildCacheKey(dataSpec)
  }

  /** The database, created once. */
  fun databaseProvider(context: Context): DatabaseProvider {
    // Double-checked creation: the unlocked read avoids locking once the database exists, and the
    // re-check inside the lock stops two threads creating two providers.
    database?.let { return it }
    return synchronized(lock) {
      database ?: StandaloneDatabaseProvider(context.applicationContext).also { database = it }
    }
  }

  /** The cache, created once over [directory] without eviction. */
  fun get(context: Context): SimpleCache {
    // Same double-checked pattern as databaseProvider(); two SimpleCache instances over one
    // directory would fail.
    cache?.let { return it }
    return synchronized(lock) {
      val app = context.applicationContext
      cache ?: SimpleCache(directory(app), NoOpCacheEvictor(), databaseProvider(app)).also { cache = it }
    }
  }

  /**
   * Creates the directory on every call, so it also exists again after wipe() deleted it.
   */
  fun directory(context: Context): File {
    val dir = File(context.applicationContext.filesDir, DIRECTORY)
    dir.mkdirs()
    return dir
  }

  /** Bytes the cache holds. */
  fun usedBytes(context: Context): Long = get(context).cacheSpace

  /**
   * The factory that reads from the cache.  [CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR]: after a
   * cache error the cache is bypassed and the upstream is used instead.
   */
  fun readFactory(context: Context, upstream: DataSource.Factory): DataSource.Factory =
    CacheDataSource.Factory()
      .setCache(get(context))
      .setUpstreamDataSourceFactory(upstream)
      .setCacheReadDataSourceFactory(decryptingFileFactory(context.applicationContext))
      .setCacheWriteDataSinkFactory(encryptingSinkFactory(context.applicationContext))
      .setCacheKeyFactory(JAMBO_CACHE_KEYS)
      .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

  /**
   * The factory that writes to the cache.  No flags: a download has to be able to fetch.
   */
  fun writeFactory(context: Context, upstream: DataSource.Factory): CacheDataSource.Factory =
    CacheDataSource.Factory()
      .setCache(get(context))
      .setUpstreamDataSourceFactory(upstream)
      .setCacheReadDataSourceFactory(decryptingFileFactory(context.applicationContext))
      .setCacheWriteDataSinkFactory(encryptingSinkFactory(context.applicationContext))
      .setCacheKeyFactory(JAMBO_CACHE_KEYS)

  /** Plain HTTP upstream with cross-protocol redirects off and 8-second timeouts. */
  fun httpFactory(): DataSource.Factory =
    DefaultHttpDataSource.Factory()
      .setAllowCrossProtocolRedirects(false)
      .setConnectTimeoutMs(8_000)
      .setReadTimeoutMs(8_000)
      .setUserAgent("JamboApp/1.0 (Android)")

  /** Best-effort removal of one cached resource; failures are ignored. */
  fun remove(context: Context, cacheKey: String) {
    // Opening the cache sits outside the try, so failures there still propagate.
    val cache = get(context)
    try {
      cache.removeResource(cacheKey)
    } catch (_: Throwable) {
      // Best effort.
    }
  }

  /**
   * Destroy the cached bytes and the key that encrypted them.
   */
  fun wipe(context: Context) {
    // Under the lock, no get() call can hand out the released instance while the files are being
    // deleted.
    synchronized(lock) {
      try {
        cache?.release()
      } catch (_: Throwable) {
        // Release failures are ignored; the files are deleted below.
      }
      // Cleared before the delete so the next get() builds a new cache over an empty directory.
      cache = null
      directory(context).deleteRecursively()
      // The secret is forgotten last; bytes that survived deletion would then be unreadable.
      VaultKeys.forgetCacheSecret(context)
    }
  }

  // ---- Encryption at rest -------------------------------------------------

  /**
   * Cached files are read through AES decryption with [VaultKeys.cacheSecret].
   */
  private fun decryptingFileFactory(context: Context): DataSource.Factory =
    DataSource.Factory { AesCipherDataSource(VaultKeys.cacheSecret(context), FileDataSource()) }

  /**
   * The cache is bound once when the factory is built; the secret is fetched for each new sink, so
   * a sink created after wipe() uses the new secret.
   */
  private fun encryptingSinkFactory(context: Context): DataSink.Factory {
    val factory = CacheDataSink.Factory().setCache(get(context))
    return DataSink.Factory { AesCipherDataSink(VaultKeys.cacheSecret(context), factory.createDataSink()) }
  }
}
