package expo.modules.jambomedia

/**
 * Per-film read-ahead statistics: peak usage, planned ranges, fetched bytes
 * and how far ahead the player got.
 *
 * Sessions are demarcated by generation so callbacks arriving after a film
 * closed can't change the next film's numbers. The record is `open` while a
 * stream is open and `last` afterwards.
 */
class FilmSessionLog {
    private var generation = 0
    private var open: FilmSessionRecord? = null
    private var last: FilmSessionRecord? = null

    @Synchronized
    fun opened(capBytes: Long, at: Long): Int {
        // Generations start at 1, so 0 from openGeneration never matches an open film.
        generation += 1
        open = FilmSessionRecord(generation, capBytes, 0, at, null, 0, 0, 0)
        return generation
    }

    /** Zero when closed — tick/planned/fetched for a closed generation no-op. */
    @Synchronized
    fun openGeneration(): Int = open?.generation ?: 0

    @Synchronized
    fun tick(film: Int, usedBytes: Long, playerAheadMs: Long) = update(film) {
        it.copy(
            peakBytes = maxOf(it.peakBytes, usedBytes),
            maxPlayerAheadMs = maxOf(it.maxPlayerAheadMs, playerAheadMs),
        )
    }

    @Synchronized
    fun planned(film: Int) = update(film) {
        it.copy(rangesPlanned = it.rangesPlanned + 1)
    }

    @Synchronized
    fun fetched(film: Int, bytes: Long) {
        // Non-positive counts are ignored, so bytesFetched never decreases.
        if (bytes <= 0) return
        update(film) { it.copy(bytesFetched = it.bytesFetched + bytes) }
    }

    @Synchronized
    fun closed(usedBytes: Long, at: Long) {
        val record = open ?: return
        // Usage at close still counts toward the peak.
        last = record.copy(peakBytes = maxOf(record.peakBytes, usedBytes), closedAt = at)
        open = null
    }

    /** The open film if one is playing, else the most recent one, else null. */
    @Synchronized
    fun current(): FilmSessionRecord? = open ?: last

    /**
     * Does nothing when no film is open. A change aimed at an older generation is dropped, so a
     * late callback cannot touch a newer film.
     */
    private inline fun update(film: Int, change: (FilmSessionRecord) -> FilmSessionRecord) {
        val record = open ?: return
        if (record.generation == film) open = change(record)
    }
}
