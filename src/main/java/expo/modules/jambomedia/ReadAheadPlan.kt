package expo.modules.jambomedia

/**
 * What to fetch next, and when to yield.
 *
 * Lives apart from [ReadAhead] so the decisions can be tested without an
 * executor or a Cache. Everything here is pure.
 */
internal object ReadAheadPlan {

    // Share of the cache cap one film's read-ahead may fill.
    const val CACHE_SHARE_PERCENT = 80

    // Plan nothing until the player has at least this much buffered ahead.
    const val PLAYER_FIRST_MS = 10_000L

    // Span ahead of the playhead left to the player; read-ahead starts past it.
    const val PLAYER_WINDOW_MS = 120_000L

    // With less than this buffered ahead of the playhead, the player owns
    // the network.
    const val PLAYER_YIELD_MS = 5_000L

    // A fetch that receives this much without a single appended byte means the
    // origin ignores range requests, so the span never fills and the plan
    // re-issues the same write every tick.
    const val REFUSAL_PROOF_BYTES = 1L * 1024 * 1024

    /** Bytes one film's read-ahead may use out of the cache cap. */
    fun shareOf(capBytes: Long): Long = (capBytes / 100 * CACHE_SHARE_PERCENT).coerceAtLeast(0)

    /**
     * The byte span to fill next, as `first..last`, or null when there is no
     * work worth starting — unknown length or duration, no room, not enough
     * buffered ahead yet, or nothing left between the player's window and the
     * read-ahead limit.
     *
     * Inclusive on both ends so it lines up with `Cache.getCachedLength` and
     * `CacheWriter` without conversion.
     */
    fun range(
        positionMs: Long,
        durationMs: Long,
        bufferedMs: Long,
        contentLength: Long,
        maxBytes: Long,
        aheadMs: Long,
    ): LongRange? {
        // Zero or negative inputs return null before byteAt, which divides by durationMs.
        if (durationMs <= 0 || contentLength <= 0 || maxBytes <= 0 || aheadMs <= 0) return null
        // Example: with the playhead at 60,000 and the buffer reaching 65,000, 5 s is ahead, which
        // is under 10 s, so nothing is planned.
        if (bufferedMs - positionMs < PLAYER_FIRST_MS) return null

        // A time position as a byte offset, assuming a near-constant bitrate.
        fun byteAt(ms: Long): Long =
            (contentLength.toDouble() * ms.coerceIn(0L, durationMs) / durationMs).toLong()

        // Starts at whichever is later: the end of the player's buffer or 2 minutes past the
        // playhead. So it never overlaps data the player is loading.
        val first = byteAt(maxOf(bufferedMs, positionMs + PLAYER_WINDOW_MS))
        // Example: length 1,000,000, duration 1,000,000 ms, position 0, aheadMs 1,800,000 and
        // maxBytes 500,000. That gives min(1,000,000, 500,000) - 1 = 499,999, and first is
        // 120,000.
        val last = minOf(
            byteAt(positionMs + aheadMs),
            byteAt(positionMs) + maxBytes,
        ) - 1
        if (first > last) return null
        return first..last
    }

    /**
     * Both conditions are needed: a small or failed fetch with nothing written doesn't prove the
     * origin ignores ranges.
     */
    fun refused(receivedBytes: Long, writtenBytes: Long): Boolean =
        receivedBytes >= REFUSAL_PROOF_BYTES && writtenBytes <= 0

    /** Whether a background fetch should make way for the player right now. */
    fun yields(positionMs: Long, bufferedMs: Long): Boolean = bufferedMs - positionMs < PLAYER_YIELD_MS
}
