package expo.modules.jambomedia.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.scheduler.Requirements
import java.util.concurrent.Executors

/**
 * Process-wide owner of the ExoPlayer offline plumbing: the DownloadManager the service needs
 * (index, requirements, progress) and the download-side cache data source. Commands are sent
 * through JamboDownloadService.
 */
@androidx.media3.common.util.UnstableApi
object DownloadEngine {

  /**
   * The same value sizes the downloader thread pool and caps the manager's parallel downloads, so
   * the two stay in step.
   */
  private const val PARALLEL_DOWNLOADS = 3

  /** Human-driven stop; surfaces to JS as state "paused". */
  const val STOP_REASON_PAUSED_BY_VIEWER = 1
  /** Stopped by the Wi-Fi-only policy while on a metered network. */
  const val STOP_REASON_WIFI_ONLY = 2

  /** Download 'data' byte meaning "this title is wifi-only". */
  private const val WIFI_ONLY_FLAG: Byte = 1

  /**
   * Double-checked init: the volatile read lets callers skip the lock once the manager is
   * published.
   */
  @Volatile private var manager: DownloadManager? = null
  private val lock = Any()

  fun get(context: Context): DownloadManager {
    manager?.let { return it }
    synchronized(lock) {
      // Re-checked inside the lock so two racing first callers build only one manager.
      manager?.let { return it }
      val app = context.applicationContext
      val built =
          DownloadManager(
              app,
              DefaultDownloadIndex(OfflineCache.databaseProvider(app)),
              DefaultDownloaderFactory(
                  OfflineCache.writeFactory(app, upstreamFactory(app)),
                  Executors.newFixedThreadPool(PARALLEL_DOWNLOADS),
              ),
          )
      built.addListener(VaultProgressListener(app))
      built.maxParallelDownloads = PARALLEL_DOWNLOADS
      built.requirements = Requirements(Requirements.NETWORK)
      // Published before watchNetwork, because the callback calls get() and would otherwise
      // re-enter construction.
      manager = built

      // Runs once per process, only from the call that built the manager.
      watchNetwork(app)
      return built
    }
  }

  /** Re-applies the Wi-Fi-only policy whenever the network's capabilities change. */
  private fun watchNetwork(app: Context) {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return

    // The default network alone: another link up beside it (mobile data next to Wi-Fi) carries
    // none of the downloads.
    cm.registerDefaultNetworkCallback(
        object : ConnectivityManager.NetworkCallback() {
          override fun onCapabilitiesChanged(
              network: Network,
              capabilities: NetworkCapabilities,
          ) {
            // Every capability change re-runs the policy, so a link that turns metered or
            // unmetered in place is handled without a reconnect. A new default network reports its
            // capabilities too.
            val unmetered = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            applyNetworkPolicy(app, unmetered)
          }
        },
    )
  }

  /** Stop wifi-only downloads on a metered link; release the ones stopped by the policy when unmetered. */
  private fun applyNetworkPolicy(app: Context, unmetered: Boolean) {
    val index = get(app).downloadIndex
    // Index read failures are swallowed; the policy simply retries on the next capability change.
    runCatching {
      index
          .getDownloads(Download.STATE_QUEUED, Download.STATE_DOWNLOADING, Download.STATE_STOPPED)
          .use {
            while (it.moveToNext()) {
              val download = it.download
              val uuid = download.request.id

              when {
                // Only downloads stopped by this policy are released; a viewer pause keeps
                // STOP_REASON_PAUSED_BY_VIEWER and stays stopped. The release is a foreground start:
                // Android refuses a background one once the app is not in front.
                unmetered && download.stopReason == STOP_REASON_WIFI_ONLY ->
                    JamboDownloadService.setStopReason(app, uuid, Download.STOP_REASON_NONE, true)
                // Only unstopped downloads are marked, so a viewer pause is never overwritten with
                // the Wi-Fi-only reason.
                !unmetered &&
                    isWifiOnly(download.request) &&
                    download.stopReason == Download.STOP_REASON_NONE ->
                    JamboDownloadService.setStopReason(app, uuid, STOP_REASON_WIFI_ONLY)
              }
            }
          }
    }
  }

  /**
   * With no ConnectivityManager the network counts as unmetered and Wi-Fi-only titles start.
   */
  private fun isMetered(context: Context): Boolean {
    val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    return cm?.isActiveNetworkMetered ?: false
  }

  /**
   * Empty data reads as not Wi-Fi-only.
   */
  private fun isWifiOnly(request: DownloadRequest): Boolean =
      request.data.isNotEmpty() && request.data[0] == WIFI_ONLY_FLAG

  /** HTTP upstream wrapped in a signed-URL resolver. */
  private fun upstreamFactory(context: Context): DataSource.Factory =
      ResolvingDataSource.Factory(
          OfflineCache.httpFactory(),
          SignedUrlResolver(context),
      )

  /** Queue a title for background download. */
  fun enqueue(context: Context, uuid: String, wifiOnly: Boolean) {
    val request =
        DownloadRequest.Builder(uuid, SignedUrlResolver.uriFor(uuid))
            .setCustomCacheKey(SignedUrlResolver.cacheKeyOf(uuid))
            .setData(byteArrayOf(if (wifiOnly) WIFI_ONLY_FLAG else 0))
            .build()

    JamboDownloadService.addDownload(
        context,
        request,
        initialStopReason(context, wifiOnly),
    )
  }

  /** Re-queue a download through the service, or enqueue it anew if it is not in the index. */
  fun retry(context: Context, uuid: String) {
    // A title missing from the index is enqueued anew without the Wi-Fi-only flag.
    val existing = get(context).downloadIndex.getDownload(uuid) ?: return enqueue(context, uuid, false)
    JamboDownloadService.addDownload(
        context,
        existing.request,
        initialStopReason(context, isWifiOnly(existing.request)),
    )
  }

  /**
   * Decided at enqueue time so a Wi-Fi-only title added on a metered link never starts before the
   * network callback fires.
   */
  private fun initialStopReason(context: Context, wifiOnly: Boolean): Int =
      if (wifiOnly && isMetered(context)) {
        STOP_REASON_WIFI_ONLY
      } else {
        Download.STOP_REASON_NONE
      }

  fun pause(context: Context, uuid: String) =
      JamboDownloadService.setStopReason(context, uuid, STOP_REASON_PAUSED_BY_VIEWER)

  fun resume(context: Context, uuid: String) =
      JamboDownloadService.setStopReason(context, uuid, Download.STOP_REASON_NONE)

  fun remove(context: Context, uuid: String) = JamboDownloadService.removeDownload(context, uuid)

  data class Progress(
      val bytesDownloaded: Long,
      val percent: Float,
      val state: String,
      val failureReason: Int,
  )

  fun progressOf(context: Context, uuid: String): Progress? {
    val download = get(context).downloadIndex.getDownload(uuid) ?: return null
    return Progress(
        download.bytesDownloaded,
        if (download.percentDownloaded == C.PERCENTAGE_UNSET.toFloat()) 0f else download.percentDownloaded,
        stateName(download.state),
        download.failureReason,
    )
  }

  private fun stateName(state: Int): String =
      when (state) {
        Download.STATE_QUEUED -> "queued"
        Download.STATE_DOWNLOADING -> "running"
        Download.STATE_COMPLETED -> "complete"
        Download.STATE_FAILED -> "failed"
        // Every stop reason, Wi-Fi-only included, reads as "paused".
        Download.STATE_STOPPED -> "paused"
        else -> "queued"
      }
}
