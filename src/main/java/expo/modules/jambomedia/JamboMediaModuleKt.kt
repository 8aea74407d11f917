package expo.modules.jambomedia

import android.content.Context
import expo.modules.jambomedia.offline.DownloadEngine
import expo.modules.jambomedia.offline.Licence

private const val TAG = "JamboMedia"

private const val STORAGE_FLOOR_BYTES = 250_000_000L
private const val STORAGE_MARGIN_BYTES = 100_000_000L

/**
 * Translate a Kotlin [Licence] into the flat Map shape the JS layer sees.
 * Folds in live [DownloadEngine.Progress] for the byte and percent fields.
 * When no progress is tracked we fall back to the row's stored bytes and 0 percent.
 */
internal fun Licence.toJs(context: Context): Map<String, Any?> {
  return mapOf(
    "uuid" to uuid,
    "watchableType" to watchableType,
    "watchableId" to watchableId,
    "rendition" to rendition,
    "status" to status,
    "transfer" to transfer,
    "issuedAt" to issuedAt,
    "expiresAt" to expiresAt,
    "playWindowHours" to playWindowHours,
    "firstPlayedAt" to firstPlayedAt,
    "playExpiresAt" to playExpiresAt,
    "bytesExpected" to bytesExpected,
    "bytesDone" to (DownloadEngine.progressOf(context, uuid)?.bytesDownloaded ?: bytesDone),
    "percent" to (DownloadEngine.progressOf(context, uuid)?.percent ?: 0f),
    "title" to title,
    "slug" to slug,
    "subtitle" to subtitle,
    "posterUrl" to posterUrl,
    "runtimeMinutes" to runtimeMinutes,
    "isComplete" to isComplete,
    "positionSeconds" to positionSeconds,
  )
}
