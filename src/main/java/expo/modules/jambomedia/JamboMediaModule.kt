/*
 * Registers the native module JamboMedia with Expo and routes every call from JS to the player
 * view, the licence vault or the download engine. View props and view functions go to
 * JamboPlayerView through small adapter objects. Module functions that take a uuid pass it to
 * DownloadEngine or a fresh LicenceVault. A download first checks that offline access is
 * configured and that storage has room, then stores the licence and only then enqueues the
 * transfer. Licences go back to JS as flat maps through toJs.
 */
package expo.modules.jambomedia

import android.content.Context
import android.os.StatFs
import expo.modules.jambomedia.offline.AnchoredClock
import expo.modules.jambomedia.offline.DownloadEngine
import expo.modules.jambomedia.offline.Licence
import expo.modules.jambomedia.offline.LicenceNotFoundException
import expo.modules.jambomedia.offline.LicenceRecord
import expo.modules.jambomedia.offline.LicenceVault
import expo.modules.jambomedia.offline.OfflineConfig
import expo.modules.jambomedia.offline.OfflineNotConfiguredException
import expo.modules.jambomedia.offline.StorageFullException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

private const val TAG = "JamboMedia"

/**
 * Together the floor and margin keep 350,000,000 bytes in reserve on top of the title's own size.
 */
private const val STORAGE_FLOOR_BYTES = 250_000_000L
private const val STORAGE_MARGIN_BYTES = 100_000_000L

/**
 * Native media, exposed to JS as the native module `JamboMedia`: the player view, and the offline
 * vault's downloads and licences.
 */
class JamboMediaModule : Module() {
  /**
   * Read again on every call, so a call made while no React context exists throws from
   * requireNotNull instead of using a stale context.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    Name("JamboMedia")

    View(JamboPlayerView::class) {
      Prop("source", SourceProp)
      Prop("paused", PausedProp)
      Prop("volume", VolumeProp)
      Prop("speed", SpeedProp)
      Prop("secure", SecureProp)
      Prop("keepAwake", KeepAwakeProp)
      AsyncFunction("play", PlayFunction())
      AsyncFunction("pause", PauseFunction())
      AsyncFunction("seekTo", SeekToFunction())
      AsyncFunction("seekBy", SeekByFunction())
      AsyncFunction("replaceSource", ReplaceSourceFunction())
    }

    // The mode is parsed on the calling thread, and applying it is posted to the UI thread, so the
    // promise may settle before the window changes.
    AsyncFunction("setWindowMode") { raw: String ->
      val mode = WindowMode.parse(raw)
      val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()
      activity.runOnUiThread { mode.applyTo(activity) }
    }

    AsyncFunction("configureOffline") { baseUrl: String, token: String ->
      OfflineConfig.set(context, baseUrl, token)
    }

    AsyncFunction("download") { record: LicenceRecord, wifiOnly: Boolean ->
      if (!OfflineConfig.isConfigured(context)) throw OfflineNotConfiguredException()
      // The title must fit with the floor and the margin still free afterwards.
      val needed = (record.bytes_expected?.toLong() ?: 0L) + STORAGE_FLOOR_BYTES + STORAGE_MARGIN_BYTES
      // Worked example: bytes_expected of 1,000,000,000 needs 1,350,000,000 free, and a missing
      // size still needs 350,000,000.
      val free = StatFs(context.filesDir.path).availableBytes
      // This check comes before store, so a refused download leaves no new licence row and no
      // clock anchor behind.
      if (free < needed) throw StorageFullException(needed, free)
      // The licence is written before the transfer is enqueued, so the row exists by the time the
      // engine is asked to fetch it.
      store(record)
      DownloadEngine.enqueue(context, record.uuid, wifiOnly)
    }

    AsyncFunction("getLicence") { uuid: String ->
      (LicenceVault(context).find(uuid) ?: throw LicenceNotFoundException(uuid)).toJs(context)
    }

    AsyncFunction("saveLicence") { record: LicenceRecord -> store(record) }

    AsyncFunction("pauseDownload") { uuid: String -> DownloadEngine.pause(context, uuid) }

    AsyncFunction("resumeDownload") { uuid: String -> DownloadEngine.resume(context, uuid) }

    AsyncFunction("removeDownload") { uuid: String -> DownloadEngine.remove(context, uuid) }

    AsyncFunction("retryDownload") { uuid: String -> DownloadEngine.retry(context, uuid) }

    AsyncFunction("playable") { uuid: String ->
      val verdict = LicenceVault(context).playable(uuid)
      // The reason and the licence may be null, and a null licence stays null in the map instead
      // of being converted.
      mapOf("allowed" to verdict.allowed, "reason" to verdict.reason, "licence" to verdict.licence?.toJs(context))
    }

    // Fractional seconds are truncated toward zero, so 12.9 is recorded as 12.
    AsyncFunction("recordPosition") { uuid: String, seconds: Double ->
      LicenceVault(context).recordPosition(uuid, seconds.toLong())
    }

    AsyncFunction("resetPosition") { uuid: String -> LicenceVault(context).resetPosition(uuid) }

    AsyncFunction("listLicences") { LicenceVault(context).all().map { it.toJs(context) } }

    AsyncFunction("wipeOffline") { LicenceVault(context).wipe() }

    AsyncFunction("diagnostics") { Diagnostics.collect(context) }
  }

  /**
   * Stores a licence from the server, keeping an existing row's transfer state and position, and
   * anchors the clock with the server time that came with it.
   */
  private fun store(record: LicenceRecord) {
    // Each call builds its own vault, and the lookup before put reads the state that the put would
    // otherwise replace. For a new uuid both carried values are null.
    val vault = LicenceVault(context)
    val existing = vault.find(record.uuid)
    vault.put(record.toLicence(existing?.transfer, existing?.positionSeconds))
    AnchoredClock.anchor(context, record.server_time.toLong())
  }
}

/**
 * Translate a Kotlin [Licence] into the flat Map shape the JS layer sees.
 * Folds in live [DownloadEngine.Progress] for the byte and percent fields.
 * When no progress is tracked we fall back to the row's stored bytes and 0 percent.
 */
internal fun Licence.toJs(context: Context): Map<String, Any?> {
  // progressOf is called separately for bytesDone and for percent, so the two fields come from two
  // reads of the engine's progress.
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
