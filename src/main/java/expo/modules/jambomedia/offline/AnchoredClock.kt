package expo.modules.jambomedia.offline

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings

/**
 * A clock anchored to a server time.
 *
 * [anchor] stores the server's epoch seconds together with `elapsedRealtime` and the current boot's identity.
 * While the boot still matches, [nowSeconds] advances the stored server time by the elapsed time since the
 * anchor; otherwise it falls back to the wall clock. The highest server time ever seen is kept as a high
 * water mark, and [isTrustworthy] rejects a wall clock that reads clearly earlier than it.
 */
internal object AnchoredClock {
  private const val PREFS = "jambo.offline.clock"
  private const val KEY_SERVER_EPOCH = "server_epoch_seconds"
  private const val KEY_ELAPSED_AT_ANCHOR = "elapsed_at_anchor_ms"
  private const val KEY_BOOT_COUNT = "anchor_boot_count"
  private const val KEY_BOOT_INSTANT = "anchor_boot_instant_ms"
  private const val KEY_HIGH_WATER = "high_water_epoch_seconds"

  /** Stored and returned when the boot count cannot be read or is not positive. */
  private const val BOOT_COUNT_UNKNOWN = -1

  /** How far two computed boot instants may differ and still count as the same boot. */
  private const val BOOT_INSTANT_TOLERANCE_MS = 60_000L

  /** How far the wall clock may read behind the high water mark and still be trusted. */
  private const val ROLLBACK_TOLERANCE_SECONDS = 2L * 60

  /** Records [serverEpochSeconds] as the current time, along with the elapsed time and boot it was seen in. */
  fun anchor(
    context: Context,
    serverEpochSeconds: Long,
  ) {
    if (serverEpochSeconds <= 0) return // Non-positive server times are ignored.

    val prefs = prefs(context)
    // The high water mark only ever moves forward.
    val previousHighWater = prefs.getLong(KEY_HIGH_WATER, 0L)
    // `apply` writes to disk in the background; reads in this process see the new values at once.
    prefs
      .edit()
      .putLong(KEY_SERVER_EPOCH, serverEpochSeconds)
      .putLong(KEY_ELAPSED_AT_ANCHOR, SystemClock.elapsedRealtime())
      .putInt(KEY_BOOT_COUNT, bootCount(context))
      .putLong(KEY_BOOT_INSTANT, bootInstantMillis())
      .putLong(KEY_HIGH_WATER, maxOf(previousHighWater, serverEpochSeconds))
      .apply()
  }

  /** Server time once a matching anchor exists this boot; the wall clock otherwise. */
  fun nowSeconds(context: Context): Long = anchoredNowSeconds(context) ?: (System.currentTimeMillis() / 1000)

  /**
   * Whether the clock can be believed — false only when no anchor applies and the wall clock reads earlier
   * than the high water mark by more than [ROLLBACK_TOLERANCE_SECONDS].
   */
  fun isTrustworthy(context: Context): Boolean {
    // An anchored time does not depend on the wall clock.
    if (anchoredNowSeconds(context) != null) return true

    val highWater = prefs(context).getLong(KEY_HIGH_WATER, 0L)
    if (highWater <= 0) return true // Nothing proven yet.
    // Example: with a high water mark of 10_000 s, a wall clock of 9_880 s is trusted and 9_879 s
    // is not.
    return (System.currentTimeMillis() / 1000) >= highWater - ROLLBACK_TOLERANCE_SECONDS
  }

  /** Forgets everything stored, the anchor and the high water mark alike. */
  fun reset(context: Context) {
    // Clearing the high water mark as well means any wall clock is trusted until the next
    // [anchor].
    prefs(context).edit().clear().apply()
  }

  /**
   * The anchored server time now, or null when there is no anchor, it was taken in a different boot, or the
   * elapsed counter reads less than it did at the anchor.
   */
  private fun anchoredNowSeconds(context: Context): Long? {
    val prefs = prefs(context)
    val serverEpochAtAnchor = prefs.getLong(KEY_SERVER_EPOCH, 0L)
    // Defaults to -1 so a missing value is told apart from an anchor taken at elapsed 0.
    val elapsedAtAnchor = prefs.getLong(KEY_ELAPSED_AT_ANCHOR, -1L)
    if (serverEpochAtAnchor <= 0L || elapsedAtAnchor < 0L) return null
    if (!bootMatches(context, prefs)) return null

    val nowElapsed = SystemClock.elapsedRealtime()
    // An elapsed counter that ran backward cannot belong to the anchor's boot, so no anchored time
    // is given.
    if (nowElapsed < elapsedAtAnchor) return null
    // Whole seconds since the anchor are added and the rest dropped: anchored at 1_000 s with
    // elapsed 5_000 ms, elapsed 95_500 ms gives 1_090 s.
    return serverEpochAtAnchor + ((nowElapsed - elapsedAtAnchor) / 1000)
  }

  /**
   * `true` when the stored anchor was taken in the boot running now. The boot count decides when both
   * values are known; otherwise the computed boot instants are compared within [BOOT_INSTANT_TOLERANCE_MS],
   * and a missing stored instant means no match.
   */
  private fun bootMatches(
    context: Context,
    prefs: SharedPreferences,
  ): Boolean {
    val bootCountAtAnchor = prefs.getInt(KEY_BOOT_COUNT, BOOT_COUNT_UNKNOWN)
    val bootCountNow = bootCount(context)
    if (bootCountAtAnchor != BOOT_COUNT_UNKNOWN && bootCountNow != BOOT_COUNT_UNKNOWN) {
      // With both counts known, only they decide, whatever the boot instants say.
      return bootCountAtAnchor == bootCountNow
    }

    val anchoredInstant = prefs.getLong(KEY_BOOT_INSTANT, 0L)
    if (anchoredInstant <= 0L) return false
    // The instant is wall clock minus elapsed time, so setting the wall clock by more than a
    // minute also reads as another boot. Example: moving it 2 minutes ahead shifts the instant by
    // 120_000 ms, past the 60_000 ms tolerance.
    return kotlin.math.abs(bootInstantMillis() - anchoredInstant) <= BOOT_INSTANT_TOLERANCE_MS
  }

  private fun bootCount(context: Context): Int {
    // Any failure to read the setting gives [BOOT_COUNT_UNKNOWN] instead of an exception.
    val read = runCatching { Settings.Global.getInt(context.applicationContext.contentResolver, Settings.Global.BOOT_COUNT, BOOT_COUNT_UNKNOWN) }.getOrDefault(BOOT_COUNT_UNKNOWN)
    // A count that is not positive is treated as unknown, so the boot instant decides instead.
    return if (read > 0) read else BOOT_COUNT_UNKNOWN
  }

  private fun bootInstantMillis(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

  /**
   * All keys share this one private file, so [reset] clears every one of them.
   */
  private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
