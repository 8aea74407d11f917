/*
 * Robolectric tests that pin down the offline vault's rules. They cover how a JS licence record
 * becomes a Licence, when a licence may play, when the vault promotes an issued licence to active,
 * how AnchoredClock follows server time across boots, how the cache secret is stored and MACs
 * compared, and a handful of small helpers. Host.device() runs before every test.
 */
package expo.modules.jambomedia.offline

import android.net.Uri
import android.provider.Settings
import com.cylarix.app.Host
import expo.modules.jambomedia.Diagnostics
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class VaultRulesTest {
  @Before
  fun device() = Host.device()

  /**
   * Fixed fields apart from status, transfer and playExpiresAt; with these values an active
   * licence plays at 999 but not at 1_000.
   */
  private fun licence(status: String = "issued", transfer: String = "complete", playExpiresAt: Long? = null) =
    Licence("a", "Film", 1, "hd", status, 1, 1_000, 48, null, playExpiresAt, null, 0, "sig", "A", null, null, null, null, transfer, 0)

  @Test
  fun licenceFromJsDropsNonPositiveValuesAndKeepsTheLocalState() {
    // A zero first_played_at and a negative bytes_expected both come out null, and 1_700.9 is cut
    // to 1_700L rather than rounded.
    val record = LicenceRecord().apply {
      uuid = "a"
      first_played_at = 0.0
      play_expires_at = 1_700.9
      bytes_expected = -1.0
    }
    // With null transfer and position, the transfer becomes "queued" and the position 0; passing
    // them, as on the next line, keeps them.
    val fresh = record.toLicence(null, null)
    assertEquals(listOf(null, 1_700L, null, "queued", 0L), with(fresh) { listOf(firstPlayedAt, playExpiresAt, bytesExpected, transfer, positionSeconds) })
    assertEquals("paused" to 42L, record.toLicence("paused", 42).let { it.transfer to it.positionSeconds })
  }

  @Test
  fun licencePlaysWhileActiveOrPlayedAndBeforeItsExpiryAndPlayWindowEnd() {
    // An issued licence does not play, even well before 1_000.
    assertFalse(licence("issued").isPlayable(10))
    assertTrue(licence("active").isPlayable(999))
    assertFalse(licence("active").isPlayable(1_000))
    // A playExpiresAt of 0 sets no play window, so only the 1_000 bound applies.
    assertTrue(licence("played", playExpiresAt = 0).isPlayable(999))
    assertTrue(licence("played", playExpiresAt = 500).isPlayable(499))
    // The play window's end is exclusive: 499 plays, 500 does not.
    assertFalse(licence("played", playExpiresAt = 500).isPlayable(500))
    assertFalse(licence("active", transfer = "running").isComplete)
  }

  @Test
  fun onlyAnIntactCompleteIssuedLicenceIsPromoted() {
    val vault = LicenceVault(Host.app)
    vault.put(licence("issued", transfer = "running"))
    // A licence whose transfer is still running is refused.
    assertFalse(vault.promoteIssuedToActive("a"))
    vault.recordProgress("a", 10, "complete")
    // Recording a position after completion neither blocks the promotion nor, as the check below
    // shows, breaks the MAC.
    vault.recordPosition("a", 30)
    assertTrue(vault.promoteIssuedToActive("a"))
    assertEquals("active", vault.find("a")!!.status)
    assertTrue(vault.macIntact(vault.find("a")!!))
    // An active licence is not promoted again, and an unknown uuid gives false.
    assertFalse(vault.promoteIssuedToActive("a"))
    assertFalse(vault.promoteIssuedToActive("none"))
  }

  @Test
  fun anchoredClockRunsOnFromTheServerTimeWithinABootAndDistrustsAWallClockBehindIt() {
    val app = Host.app
    // Writes Settings.Global.BOOT_COUNT; a changed count is what the clock takes as a new boot.
    fun boot(count: Int) = Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, count)
    val wall = System.currentTimeMillis() / 1000
    boot(1)
    AnchoredClock.anchor(app, 0)
    // Anchoring at 0 leaves the clock on the wall time.
    assertEquals(wall, AnchoredClock.nowSeconds(app))
    AnchoredClock.anchor(app, 5_000_000_000)
    ShadowSystemClock.advanceBy(Duration.ofMillis(90_500))
    // 5_000_000_000 plus 90.5 s reads 5_000_000_090, as the half second is dropped.
    assertEquals(5_000_000_090, AnchoredClock.nowSeconds(app))
    assertTrue(AnchoredClock.isTrustworthy(app))
    boot(2)
    // After a reboot, a wall clock far behind the anchored server time is distrusted until reset.
    assertFalse(AnchoredClock.isTrustworthy(app))
    AnchoredClock.reset(app)
    assertTrue(AnchoredClock.isTrustworthy(app))
    AnchoredClock.anchor(app, wall + 100)
    boot(3)
    // With the server only 100 s ahead of the wall clock, a reboot still leaves the clock trusted.
    assertTrue(AnchoredClock.isTrustworthy(app))
  }

  @Test
  fun cacheSecretIsSealedOnDiskAndStaysTheSameUntilForgotten() {
    val secret = VaultKeys.cacheSecret(Host.app)
    assertArrayEquals(secret, VaultKeys.cacheSecret(Host.app))
    val sealed = File(Host.app.filesDir, "jambo-offline/.cache-key").readBytes()
    // No run of the sealed file's bytes equals the raw secret.
    assertFalse(sealed.toList().windowed(secret.size).any { it == secret.toList() })
    VaultKeys.forgetCacheSecret(Host.app)
    assertNotEquals(secret.toList(), VaultKeys.cacheSecret(Host.app).toList())
    val mac = VaultKeys.macHex("payload")
    assertTrue(VaultKeys.macMatches("payload", mac))
    // Hex comparison is case-sensitive, and one changed character or a null MAC fails.
    assertFalse(VaultKeys.macMatches("payload", mac.uppercase()))
    assertFalse(VaultKeys.macMatches("payloae", mac))
    assertFalse(VaultKeys.macMatches("payload", null))
  }

  @Test
  fun smallRules() {
    // Only the jambo scheme with host download and a non-empty path gives a uuid.
    assertEquals("x1", SignedUrlResolver.uuidOf(Uri.parse("jambo://download/x1")))
    assertNull(SignedUrlResolver.uuidOf(Uri.parse("jambo://stream/x1")))
    assertNull(SignedUrlResolver.uuidOf(Uri.parse("https://download/x1")))
    assertNull(SignedUrlResolver.uuidOf(Uri.parse("jambo://download/")))
    assertTrue(ForegroundStarts.required(null, true))
    // The restart action needs a foreground start even with false; the add-download action does
    // not.
    assertTrue(ForegroundStarts.required(ForegroundStarts.MEDIA3_ACTION_RESTART, false))
    assertFalse(ForegroundStarts.required("androidx.media3.exoplayer.downloadService.action.ADD_DOWNLOAD", false))
    assertEquals("1.5 GB", megabytes(1_500_000_000))
    // Decimal units: 999_999_999 bytes is cut to 999 MB, not rounded up.
    assertEquals("999 MB", megabytes(999_999_999))
    // Printable runs end with a newline each, while the two-letter "ab", the control bytes and the
    // 0xFF byte are dropped.
    assertEquals("hello\nworld!\n", Diagnostics.printableRuns("ab\u0000hello\u0001world!".toByteArray() + byteArrayOf(-1)))
    // Only "summary." keys survive, with the prefix removed and the value trimmed, and "n/a" is
    // dropped.
    assertEquals(mapOf("total-pss" to 12L), Diagnostics.summaryKb(mapOf("summary.total-pss" to " 12", "summary.code" to "n/a", "other" to "3")))
    assertEquals("unknown", Diagnostics.reasonName(999))
  }
}
