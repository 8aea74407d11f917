/*
 * Runs the Media3 download service for the offline vault on the shared DownloadManager that
 * DownloadEngine builds. The companion functions send add, stop-reason and remove commands to this
 * service; adds always ask for a foreground start, removals never do, and stop-reason changes do
 * so only when the caller asks. Start commands that ForegroundStarts marks as foreground get a
 * progress notification posted before the base class handles them. Progress, completion and
 * failure notices share one notification channel and one cached helper.
 */
package expo.modules.jambomedia.offline

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.media3.common.util.NotificationUtil
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.R
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Scheduler

/** Background download service for the offline vault. */
@UnstableApi
class JamboDownloadService :
    DownloadService(
        FOREGROUND_NOTIFICATION_ID,
        DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
        CHANNEL_ID,
        R.string.exo_download_notification_channel_name,
        0,
    ) {

  /**
   * The same process-wide manager that DownloadEngine hands out, so the service and the engine
   * read one index.
   */
  override fun getDownloadManager(): DownloadManager = DownloadEngine.get(this)

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A foreground start is needed when the intent carries the foreground extra or is the Media3
    // restart action; below API 26 the base class is left to handle it alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        intent != null &&
        ForegroundStarts.required(
            intent.action,
            intent.getBooleanExtra(DownloadService.KEY_FOREGROUND, false),
        )) {
      // Enter the foreground before the base class handles the command; an unreadable
      // download list falls back to an empty one.
      val jobs = runCatching { downloadManager.currentDownloads }.getOrDefault(emptyList())
      Util.setForegroundServiceNotification(
          this,
          FOREGROUND_NOTIFICATION_ID,
          getForegroundNotification(jobs.toMutableList(), 0),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
          "dataSync",
      )
    }

    // The base class still handles every command, including ones that already went through the
    // foreground step above.
    return super.onStartCommand(intent, flags, startId)
  }

  override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification =
      notificationHelper(this).buildProgressNotification(
          this,
          android.R.drawable.stat_sys_download,
          launchIntent(this),
          summary(downloads),
          downloads,
          notMetRequirements,
      )

  /**
   * Counts only downloads in STATE_DOWNLOADING, so two running and one queued gives "Downloading 2
   * titles", while only queued or stopped ones give "Downloads paused".
   */
  private fun summary(downloads: List<Download>): String {
    val active = downloads.count { it.state == Download.STATE_DOWNLOADING }
    return when {
      active > 1 -> "Downloading $active titles"
      active == 1 -> "Downloading"
      else -> "Downloads paused"
    }
  }

  /**
   * With no Scheduler, nothing restarts the service when the NETWORK requirement is met while the
   * service is not running.
   */
  override fun getScheduler(): Scheduler? = null

  companion object {
    private const val CHANNEL_ID = "jambo.downloads.v1"
    /**
     * Progress, completed and failed notices use three separate IDs, so a finished or failed
     * notice stays up after the progress one goes away.
     */
    private const val FOREGROUND_NOTIFICATION_ID = 8471
    private const val COMPLETED_NOTIFICATION_ID = 8472
    private const val FAILED_NOTIFICATION_ID = 8473

    @Volatile private var helper: DownloadNotificationHelper? = null

    /**
     * Returns null when the package has no launch activity; FLAG_IMMUTABLE is required for
     * PendingIntents on newer Android versions.
     */
    internal fun launchIntent(context: Context): PendingIntent? {
      val intent =
          context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
      return PendingIntent.getActivity(
          context,
          0,
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    internal fun notifyEnded(context: Context, failed: Boolean) {
      val notification =
          if (failed) {
            notificationHelper(context).buildDownloadFailedNotification(
                context,
                android.R.drawable.stat_sys_warning,
                launchIntent(context),
                "Download failed. Open Jambo to retry.",
            )
          } else {
            notificationHelper(context).buildDownloadCompletedNotification(
                context,
                android.R.drawable.stat_sys_download_done,
                launchIntent(context),
                "Download complete. Ready to watch offline.",
            )
          }

      // With failed set to true this posts under ID 8473, so a failure notice replaces an earlier
      // failure notice but not a completion notice.
      NotificationUtil.setNotification(
          context,
          if (failed) FAILED_NOTIFICATION_ID else COMPLETED_NOTIFICATION_ID,
          notification,
      )
    }

    /**
     * The first call creates the channel and caches the helper; later calls reuse it and skip the
     * channel step.
     */
    private fun notificationHelper(context: Context): DownloadNotificationHelper {
      helper?.let {
        return it
      }
      ensureChannel(context)
      return DownloadNotificationHelper(context, CHANNEL_ID).also { helper = it }
    }

    private fun ensureChannel(context: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

      NotificationUtil.createNotificationChannel(
          context,
          CHANNEL_ID,
          R.string.exo_download_notification_channel_name,
          0,
          NotificationManager.IMPORTANCE_LOW,
      )
    }

    fun addDownload(context: Context, request: DownloadRequest, stopReason: Int) {
      // Creates the channel before the foreground add, so the service's notification has a channel
      // to post to.
      ensureChannel(context)
      sendAddDownload(
          context,
          JamboDownloadService::class.java,
          request,
          stopReason,
          true,
      )
    }

    fun setStopReason(context: Context, uuid: String, reason: Int, foreground: Boolean = false) =
        sendSetStopReason(
            context,
            JamboDownloadService::class.java,
            uuid,
            reason,
            foreground,
        )

    fun removeDownload(context: Context, uuid: String) =
        sendRemoveDownload(
            context,
            JamboDownloadService::class.java,
            uuid,
            false,
        )
  }
}
