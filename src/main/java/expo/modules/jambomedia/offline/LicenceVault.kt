/*
 * Keeps offline licences in a SQLite table keyed by uuid, and stores beside each row a MAC
 * computed from the licence's own payload. Reads rebuild Licence objects from cursors. put writes
 * a whole row and a fresh MAC. playable runs a fixed chain of checks that ends in a Verdict.
 * Promotion from issued to active is a compare-and-set on the status and the stored MAC, retried a
 * few times. The position and progress writers change single columns and leave local_mac as it is,
 * while wipe clears the rows, the cached files and the clock anchor together.
 */
package expo.modules.jambomedia.offline

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Local store of offline licences, one row per licence, each row carrying a MAC over its
 * own fields so that edits made outside the app are detected.
 */
class LicenceVault(context: Context) {

  /**
   * allowed is true only together with a null reason; otherwise reason holds one of the REASON_
   * constants, and licence is null only for a missing row.
   */
  data class Verdict(val allowed: Boolean, val reason: String?, val licence: Licence?)

  /**
   * Holding the application context keeps the vault from retaining a shorter-lived context; it is
   * also what AnchoredClock and OfflineCache receive.
   */
  private val app: Context = context.applicationContext
  private val helper = Helper(app)

  /**
   * uuid is the primary key, so the cursor has at most one row, and null means no such licence.
   */
  fun find(uuid: String): Licence? {
    helper.readableDatabase.query(
      TABLE, null, "uuid = ?", arrayOf(uuid), null, null, null
    ).use { c -> return if (c.moveToFirst()) toLicence(c) else null }
  }

  /**
   * Sorted newest issued first; with no rows the result is an empty list.
   */
  fun all(): List<Licence> {
    helper.readableDatabase.query(
      TABLE, null, null, null, null, null, "issued_at DESC"
    ).use { c ->
      val rows = mutableListOf<Licence>()
      // The cursor starts before the first row, so moveToNext visits every row, including the
      // first.
      while (c.moveToNext()) rows.add(toLicence(c))
      return rows
    }
  }

  /**
   * Does the row still match the MAC written beside it? A mismatch means the row was
   * edited outside the app.
   */
  fun macIntact(licence: Licence): Boolean = macIntact(licence, macOf(licence.uuid))

  /** Compared against a MAC that was already read, not a fresh read. */
  private fun macIntact(licence: Licence, storedMac: String?): Boolean =
    VaultKeys.macMatches(licence.macPayload(), storedMac)

  /** Play, or not — and if not, exactly why. */
  fun playable(uuid: String): Verdict {
    // The checks run in order and the first failure decides the reason, so a row that is both
    // tampered and expired reports TAMPERED.
    val licence = find(uuid) ?: return Verdict(false, REASON_MISSING, null)
    if (!macIntact(licence)) return Verdict(false, REASON_TAMPERED, licence)
    if (!licence.isComplete) return Verdict(false, REASON_INCOMPLETE, licence)
    // Expiry is judged against the anchored clock, so an untrusted clock is rejected before any
    // expiry check.
    if (!AnchoredClock.isTrustworthy(app)) return Verdict(false, REASON_CLOCK, licence)
    if (!licence.isPlayable(AnchoredClock.nowSeconds(app))) {
      return Verdict(false, REASON_EXPIRED, licence)
    }
    return Verdict(true, null, licence)
  }

  /** Insert or overwrite one licence. */
  fun put(licence: Licence) {
    // local_mac is derived from the same licence at write time, so a freshly written row always
    // matches its MAC.
    val v = ContentValues().apply {
      put("uuid", licence.uuid)
      put("watchable_type", licence.watchableType)
      put("watchable_id", licence.watchableId)
      put("rendition", licence.rendition)
      put("status", licence.status)
      put("issued_at", licence.issuedAt)
      put("expires_at", licence.expiresAt)
      put("play_window_hours", licence.playWindowHours)
      put("first_played_at", licence.firstPlayedAt)
      put("play_expires_at", licence.playExpiresAt)
      put("bytes_expected", licence.bytesExpected)
      put("bytes_done", licence.bytesDone)
      put("server_signature", licence.serverSignature)
      put("title", licence.title)
      put("slug", licence.slug)
      put("subtitle", licence.subtitle)
      put("poster_url", licence.posterUrl)
      put("runtime_minutes", licence.runtimeMinutes)
      put("transfer", licence.transfer)
      put("position_seconds", licence.positionSeconds)
      put("local_mac", VaultKeys.macHex(licence.macPayload()))
    }
    // CONFLICT_REPLACE replaces an existing row with the same uuid as a whole instead of failing.
    helper.writableDatabase.insertWithOnConflict(
      TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE
    )
  }

  /** Promote an `issued` licence that has finished downloading. */
  fun promoteIssuedToActive(uuid: String): Boolean {
    // LOST_RACE tries again and REFUSED stops at once, so three lost races in a row still end in
    // false.
    repeat(PROMOTION_ATTEMPTS) {
      when (attemptPromotion(uuid)) {
        Promotion.DONE -> return true
        Promotion.REFUSED -> return false
        Promotion.LOST_RACE -> Unit
      }
    }
    return false
  }

  /**
   * Promote only the row it has just verified.
   *
   * The update only matches while the stored MAC is still the one that was verified;
   * if the row changed in between, the attempt loses the race and is retried.
   */
  private fun attemptPromotion(uuid: String): Promotion {
    val licence = find(uuid) ?: return Promotion.REFUSED
    // The MAC is read in a second query, so null here means the row disappeared between the two
    // reads.
    val storedMac = macOf(uuid) ?: return Promotion.REFUSED

    if (!macIntact(licence, storedMac)) return Promotion.REFUSED
    if (licence.status != "issued") return Promotion.REFUSED
    if (!licence.isComplete) return Promotion.REFUSED

    // The new MAC is computed over the copy, so it already covers status active.
    val promoted = licence.copy(status = "active")
    val v = ContentValues().apply {
      put("status", promoted.status)
      put("local_mac", VaultKeys.macHex(promoted.macPayload()))
    }
    // The row is updated only if it is still issued and its MAC is still the one just verified;
    // zero rows updated means it changed in between.
    val updated = helper.writableDatabase.update(
      TABLE, v, "uuid = ? AND status = ? AND local_mac = ?",
      arrayOf(uuid, "issued", storedMac)
    )
    return if (updated > 0) Promotion.DONE else Promotion.LOST_RACE
  }

  /** Where the viewer was. One row, one write. */
  fun recordPosition(uuid: String, seconds: Long) {
    // Negative input is clamped, so -5 is stored as 0.
    helper.writableDatabase.execSQL(
      "UPDATE $TABLE SET position_seconds = ? WHERE uuid = ?",
      arrayOf(maxOf(0L, seconds), uuid)
    )
  }

  /** Start the next play from the top. */
  fun resetPosition(uuid: String) {
    helper.writableDatabase.execSQL(
      "UPDATE $TABLE SET position_seconds = 0 WHERE uuid = ?", arrayOf(uuid)
    )
  }

  /** Records download progress and transfer state. */
  fun recordProgress(uuid: String, bytesDone: Long, transfer: String) {
    // An unknown uuid matches no row, so nothing is written and no error is raised.
    val v = ContentValues().apply {
      put("bytes_done", bytesDone)
      put("transfer", transfer)
    }
    helper.writableDatabase.update(TABLE, v, "uuid = ?", arrayOf(uuid))
  }

  /** Remove a row and its cached file together. */
  fun forget(uuid: String) {
    // The row is read before deleting it, because cacheKey comes from the row and cannot be read
    // once the row is gone.
    val licence = find(uuid)
    helper.writableDatabase.delete(TABLE, "uuid = ?", arrayOf(uuid))
    if (licence != null) OfflineCache.remove(app, licence.cacheKey)
  }

  /**
   * Clears every licence, every cached file and the clock anchor in one call.
   */
  fun wipe() {
    helper.writableDatabase.delete(TABLE, null, null)
    OfflineCache.wipe(app)
    AnchoredClock.reset(app)
  }

  /**
   * Returns null when no row has this uuid.
   */
  private fun macOf(uuid: String): String? {
    helper.readableDatabase.query(
      TABLE, arrayOf("local_mac"), "uuid = ?", arrayOf(uuid), null, null, null
    ).use { c -> return if (c.moveToFirst()) c.getString(0) else null }
  }

  /**
   * Each column is looked up by name, so a column missing from the table throws instead of reading
   * the wrong field.
   */
  private fun toLicence(c: Cursor): Licence = Licence(
    uuid = c.getString(c.getColumnIndexOrThrow("uuid")),
    watchableType = c.getString(c.getColumnIndexOrThrow("watchable_type")),
    watchableId = c.getInt(c.getColumnIndexOrThrow("watchable_id")),
    rendition = c.getString(c.getColumnIndexOrThrow("rendition")),
    status = c.getString(c.getColumnIndexOrThrow("status")),
    issuedAt = c.getLong(c.getColumnIndexOrThrow("issued_at")),
    expiresAt = c.getLong(c.getColumnIndexOrThrow("expires_at")),
    playWindowHours = c.getInt(c.getColumnIndexOrThrow("play_window_hours")),
    firstPlayedAt = c.nullableLong("first_played_at"),
    playExpiresAt = c.nullableLong("play_expires_at"),
    bytesExpected = c.nullableLong("bytes_expected"),
    bytesDone = c.getLong(c.getColumnIndexOrThrow("bytes_done")),
    serverSignature = c.getString(c.getColumnIndexOrThrow("server_signature")),
    title = c.getString(c.getColumnIndexOrThrow("title")),
    slug = c.nullableString("slug"),
    subtitle = c.nullableString("subtitle"),
    posterUrl = c.nullableString("poster_url"),
    runtimeMinutes = c.nullableLong("runtime_minutes")?.toInt(),
    transfer = c.getString(c.getColumnIndexOrThrow("transfer")),
    positionSeconds = c.getLong(c.getColumnIndexOrThrow("position_seconds")),
  )

  /**
   * Uses isNull to keep SQL NULL distinct from 0, which getLong alone would return.
   */
  private fun Cursor.nullableLong(column: String): Long? {
    val i = getColumnIndexOrThrow(column)
    return if (isNull(i)) null else getLong(i)
  }

  private fun Cursor.nullableString(column: String): String? {
    val i = getColumnIndexOrThrow(column)
    return if (isNull(i)) null else getString(i)
  }

  /**
   * REFUSED means the row is ineligible, and LOST_RACE means it changed while being promoted.
   */
  private enum class Promotion { DONE, REFUSED, LOST_RACE }

  private class Helper(context: Context) :
    SQLiteOpenHelper(context, "jambo-licences.db", null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
      db.execSQL(
        """
        CREATE TABLE $TABLE (
          uuid TEXT PRIMARY KEY NOT NULL,
          watchable_type TEXT NOT NULL,
          watchable_id INTEGER NOT NULL,
          rendition TEXT NOT NULL,
          status TEXT NOT NULL,
          issued_at INTEGER NOT NULL,
          expires_at INTEGER NOT NULL,
          play_window_hours INTEGER NOT NULL DEFAULT 0,
          first_played_at INTEGER,
          play_expires_at INTEGER,
          bytes_expected INTEGER,
          bytes_done INTEGER NOT NULL DEFAULT 0,
          server_signature TEXT NOT NULL,
          title TEXT NOT NULL,
          slug TEXT,
          subtitle TEXT,
          poster_url TEXT,
          runtime_minutes INTEGER,
          transfer TEXT NOT NULL,
          position_seconds INTEGER NOT NULL DEFAULT 0,
          local_mac TEXT NOT NULL
        )
        """.trimIndent()
      )
      // Lets queries that filter on watchable_type and watchable_id find rows without a full table
      // scan.
      db.execSQL("CREATE INDEX idx_watchable ON $TABLE (watchable_type, watchable_id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
      // Drop and recreate the table on any schema change.
      db.execSQL("DROP TABLE IF EXISTS $TABLE")
      // Every stored licence and position is lost here, and this code leaves the cached files in
      // place.
      onCreate(db)
    }
  }

  companion object {
    /**
     * These strings are the values that playable puts in Verdict.reason.
     */
    const val REASON_MISSING = "MISSING"
    const val REASON_TAMPERED = "TAMPERED"
    const val REASON_INCOMPLETE = "INCOMPLETE"
    const val REASON_CLOCK = "CLOCK"
    const val REASON_EXPIRED = "EXPIRED"

    private const val TABLE = "licences"
    private const val VERSION = 2
    /**
     * The number of compare-and-set tries promoteIssuedToActive makes before it gives up.
     */
    private const val PROMOTION_ATTEMPTS = 3
  }
}
