package expo.modules.jambomedia

import android.os.Handler
import android.os.HandlerThread
import androidx.media3.common.Player
import com.cylarix.app.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.api.ApiServer
import java.io.File
import java.net.URL
import org.json.JSONObject

/** Runs [read] on the players' playback thread and waits for its answer. */
internal fun <T> onPlayback(read: () -> T): T {
  var result: Result<T>? = null
  val playback = Thread.getAllStackTraces().keys.first { it.name == "jambo-playback" } as HandlerThread
  Handler(playback.looper).post { result = runCatching(read) }
  Host.runUntil { result != null }
  return result!!.getOrThrow()
}

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
  private lateinit var server: ApiServer

  @Before
  fun serve() {
    val folder = File(Host.app.cacheDir, "origin")
    Host.wav(folder, "film-a.wav", 600)
    Host.wav(folder, "film-b.wav", 60)
    server = ApiServer(0, folder, "secret").start()
  }

  @After
  fun stop() = server.stop()

  private fun signedUrl(uuid: String): String {
    val c = URL("${server.baseUrl}/downloads/$uuid/source").openConnection()
    c.setRequestProperty("Authorization", "Bearer secret")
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
    assertEquals(20_000L, onPlayback { view.player!!.currentPosition })

    Host.callView(view, "play")
    Host.runUntil { onPlayback { view.player!!.isPlaying } }
    Host.callView(view, "pause")
    Host.callView(view, "seekTo", 30_000.0)
    assertEquals(30_000L, onPlayback { view.player!!.currentPosition })
    Host.callView(view, "seekBy", -10_000.0)
    assertEquals(20_000L, onPlayback { view.player!!.currentPosition })

    // Another file is another film: the session cache is wiped and opened again for it.
    val openedAt = film()["openedAt"]
    Host.callView(view, "replaceSource", signedUrl("film-b"), true)
    Host.runUntil { onPlayback { view.player!!.duration } == 60_000L }
    assertTrue(film()["openedAt"] != openedAt)
  }

  @Suppress("UNCHECKED_CAST")
  private fun film() =
    ((Host.call("JamboMedia", "diagnostics") as Map<String, Any?>)["readAhead"] as Map<String, Any?>)["lastFilm"] as Map<String, Any?>
}
