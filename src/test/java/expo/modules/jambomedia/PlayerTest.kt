/*
 * Runs the JamboPlayerView against a local ApiServer that serves generated WAV films behind signed
 * URLs. Views are created and given props through Host.expo, as the React host would. The player
 * is read only on its own "jambo-playback" thread through onPlayback, while Host.runUntil keeps
 * the app looping until an expected state arrives. Read-ahead figures come from the module's
 * diagnostics map.
 */
package expo.modules.jambomedia

import android.os.Handler
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.os.HandlerThread
import androidx.media3.common.Player
import com.cylarix.app.Host
import expo.modules.kotlin.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import standin.api.ApiServer
import java.io.File
import java.net.URL
import org.json.JSONObject

/** Runs [read] on the players' playback thread and waits for its answer. */
internal fun <T> onPlayback(read: () -> T): T {
  // Stays null until the posted block has run; runCatching carries an exception back so it is
  // rethrown on the calling thread.
  var result: Result<T>? = null
  // Throws if no thread has that name yet, i.e. before any player thread has started.
  val playback = Thread.getAllStackTraces().keys.first { it.name == "jambo-playback" } as HandlerThread
  Handler(playback.looper).post { result = runCatching(read) }
  // Keeps the app running until the post has completed, since the block cannot run while this
  // thread only waits.
  Host.runUntil { result != null }
  return result!!.getOrThrow()
}

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
  private lateinit var server: ApiServer

  @Before
  fun serve() {
    val folder = File(Host.app.cacheDir, "origin")
    // The two films last 600 s and 60 s; the 60 s one lets the tests recognise a switch by its
    // duration of 60_000 ms.
    Host.wav(folder, "film-a.wav", 600)
    Host.wav(folder, "film-b.wav", 60)
    // Port 0 lets the system choose a free port; "secret" is the bearer token the server expects.
    server = ApiServer(0, folder, "secret").start()
  }

  @After
  fun stop() = server.stop()

  private fun signedUrl(uuid: String): String {
    val c = URL("${server.baseUrl}/downloads/$uuid/source").openConnection()
    c.setRequestProperty("Authorization", "Bearer secret")
    // Asks the server for a source URL for the film and returns data.url from its JSON answer.
    return JSONObject(c.getInputStream().reader().readText()).getJSONObject("data").getString("url")
  }

  @Test
  fun streamReadsAheadPlaysPausesSeeksAndIsReplaced() {
    Host.launch()
    val view = Host.expo.createView("JamboMedia") as JamboPlayerView
    Host.expo.setViewProp(view, "paused", true)
    Host.expo.setViewProp(view, "source", mapOf("uri" to signedUrl("film-a"), "startPositionMs" to 20_000.0))
    // Paused and ready, the player holds its buffer while read-ahead fills the session cache past it.
    Host.runUntil { film()["bytesFetched"] as Long > 0 }
    assertTrue(film()["rangesPlanned"] as Int > 0)
    // While paused, the position stays at the requested start even as read-ahead fetches bytes.
    assertEquals(20_000L, onPlayback { view.player!!.currentPosition })

    Host.callView(view, "play")
    Host.runUntil { onPlayback { view.player!!.isPlaying } }
    Host.callView(view, "pause")
    Host.callView(view, "seekTo", 30_000.0)
    assertEquals(30_000L, onPlayback { view.player!!.currentPosition })
    Host.callView(view, "seekBy", -10_000.0)
    // seekBy is relative: 30_000 minus 10_000 lands on 20_000.
    assertEquals(20_000L, onPlayback { view.player!!.currentPosition })

    // Another file is another film: the session cache is wiped and opened again for it.
    val openedAt = film()["openedAt"]
    Host.callView(view, "replaceSource", signedUrl("film-b"), true)
    // The new film is known by its 60 s duration, and the log's openedAt differs, showing a new
    // film was opened.
    Host.runUntil { onPlayback { view.player!!.duration } == 60_000L }
    assertTrue(film()["openedAt"] != openedAt)
  }

  @Test
  fun promiseTakingPlayAndPauseActOnTheViewAndSettleThePromise() {
    Host.launch()
    val view = Host.expo.createView("JamboMedia") as JamboPlayerView
    Host.expo.setViewProp(view, "paused", true)
    Host.expo.setViewProp(view, "source", mapOf("uri" to signedUrl("film-b")))
    Host.runUntil { onPlayback { view.player?.playbackState } == Player.STATE_READY }
    var settled = 0
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        settled++
      }

      // Any rejection fails the test.
      override fun reject(code: String, message: String?, cause: Throwable?) = throw AssertionError(code)
    }
    PlayPromiseFunction().invoke(arrayOf(view), promise)
    Host.runUntil { onPlayback { view.player!!.playWhenReady } }
    PausePromiseFunction().invoke(arrayOf(view), promise)
    Host.runUntil { !onPlayback { view.player!!.playWhenReady } }
    // Each function resolved its promise once.
    assertEquals(2, settled)
  }

  @Test
  fun propsApplyToThePlayerAndToTheWindowWhileSetOrAttached() {
    val window = Host.launch().get().window
    val view = Host.expo.createView("JamboMedia") as JamboPlayerView
    Host.expo.setViewProp(view, "volume", 0.25)
    Host.expo.setViewProp(view, "speed", 1.5)
    Host.expo.setViewProp(view, "source", mapOf("uri" to signedUrl("film-b")))
    // Volume and speed were set before the source, yet they reach the player once it exists.
    Host.runUntil { onPlayback { view.player?.volume } == 0.25f }
    assertEquals(1.5f, onPlayback { view.player!!.playbackParameters.speed })
    Host.expo.setViewProp(view, "speed", 0.5)
    Host.runUntil { onPlayback { view.player!!.playbackParameters.speed } == 0.5f }

    val flags = { window.attributes.flags }
    Host.expo.setViewProp(view, "secure", true)
    Host.expo.setViewProp(view, "keepAwake", true)
    assertTrue(flags() and FLAG_SECURE != 0 && flags() and FLAG_KEEP_SCREEN_ON != 0)
    Host.expo.setViewProp(view, "secure", false)
    assertEquals(0, flags() and FLAG_SECURE)
    (view.parent as ViewGroup).removeView(view)
    // Detaching the view clears keep-screen-on without a prop change, and the player is then
    // released.
    assertEquals(0, flags() and FLAG_KEEP_SCREEN_ON)
    Host.runUntil { onPlayback { view.player } == null }
  }

  @Test
  fun belowTheUsefulMinimumAStreamPlaysWithoutASessionCache() {
    Host.launch()
    // The free space here yields a session cache cap below what a stream can use, so openCapBytes
    // reads 0 while the film still loads.
    ShadowStatFs.registerStats(Host.app.filesDir, 4_194_304, 230_000, 230_000)
    val view = Host.expo.createView("JamboMedia") as JamboPlayerView
    Host.expo.setViewProp(view, "source", mapOf("uri" to signedUrl("film-b")))
    Host.runUntil { onPlayback { view.player?.duration } == 60_000L }
    assertEquals(0L, ((Host.call("JamboMedia", "diagnostics") as Map<*, *>)["readAhead"] as Map<*, *>)["openCapBytes"])
  }

  @Test
  fun offlineSourceWithoutAPlayableLicenceGetsNoPlayer() {
    Host.launch()
    val view = Host.expo.createView("JamboMedia") as JamboPlayerView
    Host.expo.setViewProp(view, "source", mapOf("uri" to "jambo://download/unknown"))
    // An unknown download has no playable licence, so no player is made.
    assertEquals(null, onPlayback { view.player })
  }

  @Suppress("UNCHECKED_CAST")
  private fun film() =
    ((Host.call("JamboMedia", "diagnostics") as Map<String, Any?>)["readAhead"] as Map<String, Any?>)["lastFilm"] as Map<String, Any?>
}
