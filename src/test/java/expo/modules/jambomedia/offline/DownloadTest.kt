/*
 * Runs offline downloads end to end against a local ApiServer serving a 120 s WAV title, with the
 * module configured for that server before each test. Transfers are observed through the licence's
 * "transfer" field, polled with Host.runUntil because the download engine works in the background.
 * The tests also check the notifications, which network changes release a waiting download, and
 * what the encrypted media cache holds.
 */
package expo.modules.jambomedia.offline

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import com.cylarix.app.Host
import expo.modules.jambomedia.JamboPlayerView
import expo.modules.jambomedia.onPlayback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.api.ApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
  private lateinit var server: ApiServer
  /**
   * Lazy, because Host.app is available only once a test is running.
   */
  private val titles by lazy { File(Host.app.cacheDir, "titles") }

  @Before
  fun start() {
    Host.wav(titles, "title-1.wav", 120)
    server = ApiServer(0, titles, "secret").start()
    Host.launch()
    // Points downloads at the local server with the token it accepts.
    Host.call("JamboMedia", "configureOffline", server.baseUrl, "secret")
  }

  @After
  fun stop() = server.stop()

  private fun download(uuid: String, wifiOnly: Boolean = false) =
    Host.call(
      "JamboMedia", "download",
      mapOf(
        "uuid" to uuid, "watchable_type" to "Film", "watchable_id" to 7.0, "status" to "issued",
        "issued_at" to 1.0, "expires_at" to 4_000_000_000.0, "server_time" to 1_700_000_000.0,
        "signature" to "sig", "title" to "Title", "bytes_expected" to 1_920_044.0,
      ),
      wifiOnly,
    )

  @Suppress("UNCHECKED_CAST")
  private fun licence(uuid: String) = Host.call("JamboMedia", "getLicence", uuid) as Map<String, Any?>

  private fun awaitTransfer(uuid: String, transfer: String) = Host.runUntil { licence(uuid)["transfer"] == transfer }

  private fun notices() =
    shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications
      .map { it.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString() }

  @Test
  fun completedDownloadIsActiveAndPlaysOfflineFromTheEncryptedCache() {
    download("title-1")
    awaitTransfer("title-1", "complete")
    assertEquals("active", licence("title-1")["status"])
    assertTrue("Download complete. Ready to watch offline." in notices())
    assertEquals(true, (Host.call("JamboMedia", "playable", "title-1") as Map<*, *>)["allowed"])
    // The cache holds the title encrypted: its bytes are not the origin's.
    val cached = File(Host.app.filesDir, "jambo-offline/media").walk().filter { it.name.endsWith(".exo") }.toList()
    // A WAV file begins with "RIFF", so cached files whose first bytes differ show the title was
    // not stored as served.
    assertFalse(cached.any { it.readBytes().copyOfRange(0, 4).contentEquals("RIFF".toByteArray()) })

    // With the server gone, the view below can only play from the offline cache.
    server.stop()
    val view = Host.expo.createView("JamboMedia") as JamboPlayerView
    Host.expo.setViewProp(view, "source", mapOf("uri" to "jambo://download/title-1"))
    Host.runUntil { onPlayback { view.player?.duration } == 120_000L }
  }

  @Test
  fun wifiOnlyWaitsForAnUnmeteredLinkAndAViewerPauseOutlastsIt() {
    Host.network(metered = true)
    download("title-1", wifiOnly = true)
    awaitTransfer("title-1", "paused")
    Host.call("JamboMedia", "pauseDownload", "title-1")
    // A viewer's pause is recorded as a distinct stop reason, which is what lets it outlast the
    // network condition below.
    Host.runUntil { DownloadEngine.get(Host.app).downloadIndex.getDownload("title-1")!!.stopReason == DownloadEngine.STOP_REASON_PAUSED_BY_VIEWER }
    Host.network(metered = false)
    // Unmetered network alone does not resume a download the viewer paused.
    assertEquals("paused", licence("title-1")["transfer"])
    Host.call("JamboMedia", "resumeDownload", "title-1")
    awaitTransfer("title-1", "complete")
  }

  @Test
  fun wifiOnlyDownloadStartsWhenTheDefaultLinkTurnsUnmetered() {
    Host.network(metered = true)
    download("title-1", wifiOnly = true)
    awaitTransfer("title-1", "paused")
    // Wi-Fi that comes up beside the mobile link, which stays the default network, releases nothing.
    fun releases(): List<Intent> {
      // Idling the main looper first delivers the network callbacks before started services are
      // inspected.
      shadowOf(Looper.getMainLooper()).idle()
      return shadowOf(Host.app).allStartedServices.filter { it.action == DownloadService.ACTION_SET_STOP_REASON }
    }
    // Unmetered Wi-Fi that is not the default network must not release the download.
    Host.network(metered = false, active = false)
    assertEquals(emptyList<Intent>(), releases())
    Host.network(metered = false)
    // Android refuses a background start once the app is not in front: the release asks for the foreground.
    assertTrue(releases().single().getBooleanExtra(DownloadService.KEY_FOREGROUND, false))
    awaitTransfer("title-1", "complete")
  }

  /**
   * Removal happens in the background, so the test polls until the licence lookup fails before
   * checking the cache.
   */
  @Test
  fun removeDropsTheRowAndTheCachedBytes() {
    download("title-1")
    awaitTransfer("title-1", "complete")
    // The cache key for a title is its uuid with the "jambo:" prefix.
    assertEquals(setOf("jambo:title-1"), OfflineCache.get(Host.app).keys)
    Host.call("JamboMedia", "removeDownload", "title-1")
    Host.runUntil { runCatching { licence("title-1") }.isFailure }
    assertEquals("LICENCE_NOT_FOUND", assertThrows(Host.JsError::class.java) { licence("title-1") }.code)
    assertEquals(emptySet<String>(), OfflineCache.get(Host.app).keys)
  }

  @Test
  fun titleRefusedByTheServerFailsAndARetryAfterwardsCompletes() {
    download("title-2")
    // No title-2 file is served, so the first attempt ends as failed.
    awaitTransfer("title-2", "failed")
    // The failure notification may trail the state change, so this wait allows up to 30 s.
    Host.runUntil(30_000) { "Download failed. Open Jambo to retry." in notices() }
    // The file is added only after the failure, so the retry itself is what completes the
    // download.
    Host.wav(titles, "title-2.wav", 10)
    Host.call("JamboMedia", "retryDownload", "title-2")
    awaitTransfer("title-2", "complete")
  }

  @Test
  fun foregroundNotificationSummarisesWhatIsDownloadingOnTheServiceChannel() {
    val service = Robolectric.buildService(JamboDownloadService::class.java).create().get()
    // getForegroundNotification is protected in DownloadService, so it is reached by reflection
    // with the download list and an int argument.
    val build = JamboDownloadService::class.java.getDeclaredMethod("getForegroundNotification", List::class.java, Int::class.java)
    fun notification(vararg states: Int) =
      build.invoke(service, states.map { Download(DownloadRequest.Builder("$it", Uri.EMPTY).build(), it, 0, 0, 0, 0, 0) }, 0) as Notification
    fun summary(vararg states: Int) = notification(*states).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
    assertEquals("Downloading 2 titles", summary(Download.STATE_DOWNLOADING, Download.STATE_DOWNLOADING))
    // One downloading and one stopped title reads as plain "Downloading", not as a count.
    assertEquals("Downloading", summary(Download.STATE_DOWNLOADING, Download.STATE_STOPPED))
    // Only queued titles read as paused.
    assertEquals("Downloads paused", summary(Download.STATE_QUEUED))
    assertEquals("jambo.downloads.v1", notification().channelId)
  }
}
