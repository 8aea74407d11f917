package expo.modules.jambomedia.offline

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager

/**
 * Records download progress into [LicenceVault] as downloads progress, and promotes a download
 * from "issued" to "active" when it completes.
 *
 * `onDownloadChanged` is emitted for progress updates and for state transitions.
 */
@UnstableApi
class VaultProgressListener(context: Context) : DownloadManager.Listener {

    /**
     * Application context, so the listener holds no reference to a shorter-lived component.
     */
    private val app: Context = context.applicationContext

    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?,
    ) {
        // Any other state, such as queued, removing or restarting, is recorded as "queued".
        val status = when (download.state) {
            Download.STATE_COMPLETED -> "complete"
            Download.STATE_FAILED -> "failed"
            Download.STATE_STOPPED -> "paused"
            Download.STATE_DOWNLOADING -> "running"
            else -> "queued"
        }
        // Vault errors are swallowed so the listener never throws back into DownloadManager.
        runCatching {
            val vault = LicenceVault(app)
            vault.recordProgress(download.request.id, download.bytesDownloaded, status)
            // A completed download is promoted from "issued" to "active".
            if (download.state == Download.STATE_COMPLETED) {
                vault.promoteIssuedToActive(download.request.id)
            }
        }
        // Runs even when the vault update failed; only completed and failed downloads notify the
        // service.
        when (download.state) {
            Download.STATE_COMPLETED -> runCatching { JamboDownloadService.notifyEnded(app, failed = false) }
            Download.STATE_FAILED -> runCatching { JamboDownloadService.notifyEnded(app, failed = true) }
        }
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        // A download was removed → drop its vault row.
        runCatching { LicenceVault(app).forget(download.request.id) }
    }
}
