package expo.modules.jambomedia

import android.content.Context
import android.net.ConnectivityManager
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * Fills the film cache past the playhead in the background, on a tick from
 * the playback thread.
 *
 * The plan is computed by [ReadAheadPlan]; this class is only the I/O. It
 * yields to the player when its buffer is short, and gives up a film whose
 * origin refuses range requests — otherwise the window never fills and the
 * plan re-issues the same write forever.
 */
class ReadAhead(
    private val context: Context,
    private val cache: Cache,
    private val upstream: DataSource.Factory,
    private val uri: String,
) {
    /**
     * Built with the same key factory the fill data source uses, so metadata and length lookups
     * hit the entries the player writes.
     */
    private val key = StreamSessionCache.keyFactory.buildCacheKey(
        DataSpec.Builder().setUri(uri).build(),
    )

    // Generation this reader reports its stats under.
    private val filmId = StreamSessionCache.film.openGeneration()

    /**
     * A single thread is what makes one run at a time hold, together with the working flag.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "jambo-read-ahead").apply {
            // A daemon thread doesn't keep the process alive if stop() is never called.
            isDaemon = true
            // Lowest priority: a background fill should lose to the player
            // on a busy device instead of competing with it.
            priority = Thread.MIN_PRIORITY
        }
    }
    /**
     * Set before a run is queued and cleared in the worker's finally block, so only one fetch is
     * in flight.
     */
    private val working = AtomicBoolean(false)

    // Written by the worker and read by the tick (player thread).
    @Volatile private var writer: CacheWriter? = null
    /**
     * Sticky for the life of this reader; once an origin is seen refusing ranges, this film gets
     * no more plans.
     */
    @Volatile private var refused = false
    @Volatile private var stopped = false
    private var lastPlanAt = 0L

    /**
     * Called from the progress loop on the playback thread.
     */
    fun onTick(
        positionMs: Long,
        durationMs: Long,
        bufferedMs: Long,
        ready: Boolean,
        nowMs: Long,
    ) {
        // After stop(), ticks do nothing, including the stats sample.
        if (stopped) return

        val fill = StreamSessionCache.film
        // Sampled on every tick so the panel stays current even while nothing
        // is being fetched.
        fill.tick(
            filmId,
            runCatching { cache.cacheSpace }.getOrDefault(0L),
            (bufferedMs - positionMs).coerceAtLeast(0L),
        )

        // Nothing to do until the player is ready, and get out of the way
        // whenever the buffer is short, even if a run is already going.
        if (!ready || ReadAheadPlan.yields(positionMs, bufferedMs)) {
            // Cancels a running fetch, but working stays set until the worker's finally runs, so
            // no new plan starts in the meantime.
            writer?.cancel()
            return
        }
        if (refused) return
        // Throttles planning to once every 2 s; lastPlanAt only advances when a plan goes on past
        // the working check.
        if (nowMs - lastPlanAt < PLAN_EVERY_MS) return
        // One run at a time.
        if (working.get()) return
        lastPlanAt = nowMs

        // Length comes from cache metadata, so it stays unknown (-1) until some load has recorded
        // it, and range() returns null until then.
        val contentLength = runCatching {
            ContentMetadata.getContentLength(cache.getContentMetadata(key))
        }.getOrDefault(C.LENGTH_UNSET.toLong())
        // Re-derived on every plan, so a changed cache cap is picked up
        // without restarting anything.
        val maxBytes = ReadAheadPlan.shareOf(StreamSessionCache.capBytes())
        // If the metered check fails, the network counts as metered, which picks the shorter
        // 3-minute window.
        val mobile = isMetered()

        val range = ReadAheadPlan.range(
            positionMs = positionMs,
            durationMs = durationMs,
            bufferedMs = bufferedMs,
            contentLength = contentLength,
            maxBytes = maxBytes,
            aheadMs = if (mobile) AHEAD_METERED_MS else AHEAD_UNMETERED_MS,
        ) ?: return
        val start = range.first
        val end = range.last

        // Start after the cached prefix of the range, so a run resumes where
        // the previous one stopped.
        val cached = runCatching { cache.getCachedLength(key, start, end - start + 1) }
            .getOrDefault(0L)
            .coerceAtLeast(0)
        // Example: range 1,000..9,999 with 4,000 bytes cached from 1,000 gives a missing start of
        // 5,000. Only the contiguous prefix counts, so a hole after it is refetched from there.
        val missingStart = start + cached
        if (missingStart > end) return
        // At most CHUNK_BYTES per run. The rest waits for a later plan, at least PLAN_EVERY_MS on.
        val missingEnd = min(end, missingStart + CHUNK_BYTES - 1)

        // The compare-and-set is the real guard; the earlier get() is just a cheap early exit.
        if (!working.compareAndSet(false, true)) return
        StreamSessionCache.film.planned(filmId)

        // Nothing on this path throws before working is reset in finally; a rejected execute after
        // shutdown would throw here and leave working set.
        executor.execute {
            val beforeBytes =
                runCatching { cache.getCachedBytes(key, missingStart, missingEnd - missingStart + 1) }
                    .getOrDefault(0L)
            var received = 0L
            try {
                // stop() may have run between the plan and this point; finally still resets state.
                if (stopped) return@execute
                // CacheDataSource writes to the cache as it reads, so an
                // early cancel keeps whatever finished.
                val ds = CacheDataSource.Factory()
                    .setCache(cache)
                    .setUpstreamDataSourceFactory(upstream)
                    .setCacheKeyFactory(StreamSessionCache.keyFactory)
                    .createDataSource()
                val spec = DataSpec.Builder()
                    .setUri(uri)
                    .setPosition(missingStart)
                    .setLength(missingEnd - missingStart + 1)
                    .build()
                // The progress callback's newBytesCached is what the writer read in this run (bytes
                // already cached are not counted), compared with the change in cache content to
                // detect refusal.
                val w = CacheWriter(ds, spec, null) { _, _, newBytesCached ->
                    received += newBytesCached
                }
                writer = w
                w.cache()
            } catch (e: Exception) {
                // cancel() lands here, and so does an origin failing mid-range;
                // partial bytes are on disk either way.
            } finally {
                val after = runCatching {
                    cache.getCachedBytes(key, missingStart, missingEnd - missingStart + 1)
                }.getOrDefault(beforeBytes)
                // A delta, not received, so bytes already cached before the run aren't counted
                // twice.
                StreamSessionCache.film.fetched(filmId, after - beforeBytes)

                // Bytes received but none added to the cache means the origin
                // refuses range requests; stop planning for this film.
                if (ReadAheadPlan.refused(received, after - beforeBytes)) refused = true
                writer = null
                working.set(false)
            }
        }
    }

    /** Playback ended: cancel any run and shut the worker down. */
    fun stop() {
        stopped = true
        writer?.cancel()
        executor.shutdownNow()
    }

    /**
     * Only metered vs. unmetered matters here; the network type isn't checked.
     */
    private fun isMetered(): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.isActiveNetworkMetered
    }.getOrDefault(true)

    companion object {
        private const val PLAN_EVERY_MS = 2_000L
        // Read-ahead covers 30 minutes past the playhead on unmetered networks and 3 minutes on
        // metered ones, further limited by the byte share.
        const val AHEAD_UNMETERED_MS = 30 * 60_000L
        const val AHEAD_METERED_MS = 3 * 60_000L

        // Upper bound on one fetch, so the single worker frees up between plans.
        private const val CHUNK_BYTES = 8L * 1024 * 1024
    }
}
