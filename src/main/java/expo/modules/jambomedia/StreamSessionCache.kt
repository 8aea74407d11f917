package expo.modules.jambomedia

import android.content.Context
import android.net.Uri
import android.os.StatFs
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.SimpleCache
import expo.modules.jambomedia.offline.OfflineCache
import java.io.File

/**
 * The online playback cache: a [SimpleCache] in the app's cache directory, sized once when it is opened
 * from the free space on the files volume, and released and deleted by [wipe].
 *
 * The cap is [SPARE_SHARE_PERCENT] percent of the free space above [FREE_FLOOR_BYTES], never more than
 * [CEILING_BYTES]; below [MIN_USEFUL_BYTES] the cache is not opened at all.
 */
internal object StreamSessionCache {
  private const val DIRECTORY = "stream-session"

  /** Free space that is never counted toward the cap. */
  private const val FREE_FLOOR_BYTES = 750L * 1024 * 1024

  /** Share of the free space above [FREE_FLOOR_BYTES] that the cache may take. */
  private const val SPARE_SHARE_PERCENT = 80

  /** Upper bound for the cap, however much space is free. */
  private const val CEILING_BYTES: Long = 3L * 1024 * 1024 * 1024

  /** Smallest cap the cache is opened with; below it [get] returns null. */
  private const val MIN_USEFUL_BYTES = 128L * 1024 * 1024

  /** What this cache fits in the room left after the floor: [SPARE_SHARE_PERCENT] percent of it, at most [CEILING_BYTES]. */
  internal fun capFor(freeBytes: Long): Long {
    // Free space at or under the floor gives 0, which [get] treats as too small to open.
    val spare = freeBytes - FREE_FLOOR_BYTES
    if (spare <= 0L) return 0L
    // Dividing by 100 first keeps the product from overflowing, at a cost of under 100 bytes.
    // Example: 900 MiB free leaves 150 MiB spare and a 120 MiB cap, too small to open; the ceiling
    // is reached from about 4,590 MiB free.
    return minOf(CEILING_BYTES, spare / 100 * SPARE_SHARE_PERCENT)
  }

  internal fun floorBytes(): Long = FREE_FLOOR_BYTES

  internal fun minUsefulBytes(): Long = MIN_USEFUL_BYTES

  /** Written when [get] opens the cache and cleared by [wipe]; read from other threads, hence `@Volatile`. */
  @Volatile private var openCapBytes: Long = 0L

  /** The cap the open cache was created with, or 0 while no cache is open. */
  fun capBytes(): Long = openCapBytes

  /** Bytes held by the open cache, or 0 when none is open or it cannot be read. */
  fun usedBytes(): Long = runCatching { cache?.cacheSpace }.getOrNull() ?: 0L

  /** Records when the cache is opened and closed. */
  val film = FilmSessionLog()

  /** The cache key for a span: its URI without the query, so rotating query tokens map to the same entry. */
  val keyFactory: CacheKeyFactory = CacheKeyFactory { dataSpec -> dataSpec.uri.buildUpon().clearQuery().build().toString() }

  @Volatile private var cache: SimpleCache? = null
  private var deletedStaleFiles = false
  private val lock = Any()

  /**
   * The cache, opened on first use, or null when the cap the free space allows is below [MIN_USEFUL_BYTES].
   * Playback goes on without a cache in that case.
   */
  fun get(context: Context): Cache? {
    // Fast path without the lock; [cache] is `@Volatile`, so a cache set under the lock is seen
    // fully constructed.
    cache?.let { return it }
    synchronized(lock) {
      // Checked again because another thread may have opened it while this one waited.
      if (cache != null) return cache

      val appContext = context.applicationContext
      val provider = OfflineCache.databaseProvider(appContext)
      val directory = directory(appContext)
      // Files left behind by an earlier process are deleted once, before the first open.
      if (!deletedStaleFiles) {
        // Set before the delete, so a failing delete is not retried on later calls.
        deletedStaleFiles = true
        runCatching { SimpleCache.delete(directory, provider) }
      }

      val cap = capBytes(appContext)
      // Nothing is stored, so a later call measures the free space again and may open the cache
      // then.
      if (cap < MIN_USEFUL_BYTES) return null

      val opened =
        SimpleCache(
          directory,
          SessionCacheEvictor(cap, appContext.filesDir.path),
          provider,
        )
      cache = opened
      openCapBytes = cap
      film.opened(cap, System.currentTimeMillis())
      return opened
    }
  }

  fun wipe(context: Context) {
    synchronized(lock) {
      val appContext = context.applicationContext
      val directory = directory(appContext)
      if (cache != null || directory.exists()) {
        // Logged before the release, while the used bytes can still be read.
        film.closed(usedBytes(), System.currentTimeMillis())
        // A failing release still lets the fields be reset and the files deleted.
        runCatching { cache?.release() }
        cache = null
        openCapBytes = 0L
        // The directory is deleted below, so the next [get] skips its own stale-file delete.
        deletedStaleFiles = true
        runCatching {
          SimpleCache.delete(
            directory,
            OfflineCache.databaseProvider(appContext),
          )
        }
      }
    }
  }

  /**
   * The cache-lifetime identity of a stream file: the URI without its query, the same form [keyFactory]
   * uses, so tokens that change between opens do not make a new key.
   */
  fun fileIdentity(uri: String): String = Uri.parse(uri).buildUpon().clearQuery().build().toString()

  /** The cap for the free space currently available on the files volume, or 0 when it cannot be read. */
  private fun capBytes(context: Context): Long = freeBytes(context.filesDir.path)?.let(::capFor) ?: 0L

  /**
   * Null when the path cannot be queried; [capBytes] turns that into a 0 cap.
   */
  internal fun freeBytes(path: String): Long? = runCatching { StatFs(path).availableBytes }.getOrNull()

  private fun directory(context: Context): File = File(context.applicationContext.cacheDir, DIRECTORY)
}
