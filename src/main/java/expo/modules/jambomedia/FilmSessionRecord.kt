/*
 * Immutable per-film read-ahead statistics, replaced through copy rather than changed.
 */
package expo.modules.jambomedia

data class FilmSessionRecord(
    val generation: Int,
    val capBytes: Long,
    val peakBytes: Long,
    val openedAt: Long,
    val closedAt: Long?,
    val rangesPlanned: Int,
    val bytesFetched: Long,
    val maxPlayerAheadMs: Long,
)
