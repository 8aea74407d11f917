/*
 * Checks the JamboMedia module's licence store, playability verdicts, anchored clock and window
 * mode through Host.call on a freshly launched app. Licences go in as JS-style maps built by
 * record, with Doubles for numbers as the bridge delivers them. Transfer progress is set directly
 * through LicenceVault, and one test edits the SQLite row underneath to break a licence. Errors
 * are read from the Host.JsError that a rejected call throws.
 */
package expo.modules.jambomedia

import android.content.pm.ActivityInfo
import android.database.sqlite.SQLiteDatabase
import android.provider.Settings
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.cylarix.app.Host
import expo.modules.jambomedia.offline.AnchoredClock
import expo.modules.jambomedia.offline.LicenceVault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  /**
   * Seconds since the epoch, taken once per test instance; expiry and server time in record are
   * offsets from it.
   */
  private val now = System.currentTimeMillis() / 1000

  @Before
  fun launch() {
    Host.launch()
  }

  /**
   * A licence that expires a day from now, stamped with the current server time. Later pairs in
   * fields replace the defaults by key, e.g. "status" to "issued".
   */
  private fun record(uuid: String, vararg fields: Pair<String, Any?>) =
    mapOf(
      "uuid" to uuid, "watchable_type" to "Film", "watchable_id" to 7.0, "status" to "active",
      "issued_at" to 1.0, "expires_at" to (now + 86_400).toDouble(), "server_time" to now.toDouble(),
      "signature" to "sig", "title" to uuid,
    ) + fields

  private fun call(function: String, vararg args: Any?) = Host.call("JamboMedia", function, *args)

  @Suppress("UNCHECKED_CAST")
  private fun licence(uuid: String) = call("getLicence", uuid) as Map<String, Any?>

  private fun error(function: String, vararg args: Any?) =
    assertThrows(Host.JsError::class.java) { call(function, *args) }

  /**
   * The verdict reduces to (allowed, reason), so a single assertEquals checks both.
   */
  private fun verdict(uuid: String) = (call("playable", uuid) as Map<*, *>).let { it["allowed"] to it["reason"] }

  @Test
  fun downloadNeedsConfigurationThenRoomForTheTitleAboveTheFloorAndMargin() {
    assertEquals("OFFLINE_NOT_CONFIGURED", error("download", record("a"), false).code)
    call("configureOffline", "http://127.0.0.1:9/", "token")
    // Robolectric's StatFs blocks are 4096 bytes, so 73_242 free blocks are just under 300 MB,
    // which the message reports as 299 MB.
    ShadowStatFs.registerStats(Host.app.filesDir, 100_000, 73_242, 73_242)
    val full = error("download", record("a", "bytes_expected" to 100_000_000.0), false)
    assertEquals("STORAGE_FULL", full.code)
    // The 450 MB needed is well above the 100 MB title, since the floor and margin are counted on
    // top of it.
    assertEquals("Not enough space on this device: 450 MB needed, 299 MB free.", full.message!!.substringAfter(": "))
    // The refused download leaves no licence behind.
    assertEquals("LICENCE_NOT_FOUND", error("getLicence", "a").code)
  }

  @Test
  fun savedLicenceKeepsTransferAndPositionAndAnchorsTheClock() {
    call("saveLicence", record("a", "status" to "issued", "server_time" to (now + 3_600).toDouble()))
    // Saving a licence whose server_time is an hour ahead moves the anchored clock to that server
    // time.
    assertEquals(now + 3_600, AnchoredClock.nowSeconds(Host.app))
    assertEquals("queued", licence("a")["transfer"])
    LicenceVault(Host.app).recordProgress("a", 10, "complete")
    call("recordPosition", "a", 42.7)
    call("saveLicence", record("a", "status" to "played"))
    // Saving again replaces status but keeps the transfer state and the position, which was 42.7
    // and is stored truncated as 42.
    assertEquals(listOf("played", "complete", 42L), licence("a").let { listOf(it["status"], it["transfer"], it["positionSeconds"]) })
    call("recordPosition", "a", -5.0)
    assertEquals(0L, licence("a")["positionSeconds"])
    call("recordPosition", "a", 42.0)
    call("resetPosition", "a")
    assertEquals(0L, licence("a")["positionSeconds"])
    call("saveLicence", record("b", "issued_at" to 2.0))
    // The listing puts b, issued later (2.0), before a (1.0).
    assertEquals(listOf("b", "a"), (call("listLicences") as List<*>).map { (it as Map<*, *>)["uuid"] })
    call("wipeOffline")
    assertEquals(emptyList<Any>(), call("listLicences"))
  }

  @Test
  fun playableNamesTheFirstRuleABrokenLicenceFails() {
    val vault = LicenceVault(Host.app)
    assertEquals(false to "MISSING", verdict("none"))
    call("saveLicence", record("a"))
    // A licence exists but its transfer is not complete, so this is the first rule that fails.
    assertEquals(false to "INCOMPLETE", verdict("a"))
    vault.recordProgress("a", 10, "complete")
    assertEquals(true to null, verdict("a"))
    call("saveLicence", record("old", "expires_at" to (now - 10).toDouble()))
    vault.recordProgress("old", 10, "complete")
    assertEquals(false to "EXPIRED", verdict("old"))
    // Editing expires_at behind the vault's back must be caught, even though the new date only
    // extends the licence.
    SQLiteDatabase.openDatabase(Host.app.getDatabasePath("jambo-licences.db").path, null, 0).use {
      it.execSQL("UPDATE licences SET expires_at = expires_at + 1 WHERE uuid = ?", arrayOf("a"))
    }
    assertEquals(false to "TAMPERED", verdict("a"))
  }

  @Test
  fun afterARebootAClockBehindWhatTheServerSaidIsNotTrusted() {
    Settings.Global.putInt(Host.app.contentResolver, Settings.Global.BOOT_COUNT, 1)
    // The server's time is a day ahead of the device clock, and the anchor records it for boot 1.
    call("saveLicence", record("a", "server_time" to (now + 86_400).toDouble(), "expires_at" to (now + 2 * 86_400).toDouble()))
    LicenceVault(Host.app).recordProgress("a", 10, "complete")
    assertEquals(true to null, verdict("a"))
    Settings.Global.putInt(Host.app.contentResolver, Settings.Global.BOOT_COUNT, 2)
    // After the boot count changes, the device clock reads a day behind what the server said, so
    // the verdict falls to CLOCK even though the licence has not expired.
    assertEquals(false to "CLOCK", verdict("a"))
  }

  @Test
  fun windowModeSetsOrientationAndSystemBars() {
    val activity = Host.expo.currentActivity!!
    val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    call("setWindowMode", "fullscreen")
    // The test waits for the orientation instead of asserting it at once, since it may only be
    // applied on a later pass of the main looper.
    Host.runUntil { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
    assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)
    call("setWindowMode", "portrait")
    Host.runUntil { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT }
    // Mode names are matched exactly: "Fullscreen" is rejected.
    assertEquals("ERR_WINDOW_MODE", error("setWindowMode", "Fullscreen").code)
  }
}
