/*
 * Tests the streaming rules in isolation: the read-ahead byte plan, the load error policy, the
 * session cache cap and evictor, and the per-film log. Most checks call pure functions with
 * hand-picked numbers. The read-ahead and evictor tests build real media3 caches and fill them
 * with the local write helper, which takes the same lock, write, commit and release steps a data
 * sink does. Free space comes from Robolectric's ShadowStatFs, at 4096 bytes per block.
 */
package expo.modules.jambomedia

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.ParserException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.ContentMetadataMutations
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import com.cylarix.app.Host
import java.io.IOException
import java.net.ConnectException
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
  @Test
  fun readAheadPlanStartsPastThePlayerAndStopsAtTheAheadTimeOrTheByteShare() {
    // Fixes the second argument at 1_000_000 and the length at 1_000_000 bytes, so a millisecond
    // position maps to the same byte offset.
    fun range(position: Long, buffered: Long, aheadMs: Long, maxBytes: Long = 500_000, length: Long = 1_000_000) =
      ReadAheadPlan.range(position, 1_000_000, buffered, length, maxBytes, aheadMs)
    // In these cases the start is the later of byte 120_000 and the buffered end. The end is the
    // earlier of the ahead time and the byte share, counted from the position: 20_000 buffered
    // starts at 120_000, and the 500_000-byte share ends at 499_999.
    assertEquals(120_000L..499_999L, range(0, 20_000, 1_800_000))
    assertEquals(200_000L..499_999L, range(0, 200_000, 1_800_000))
    // With a 900_000-byte share, the 300_000 ms ahead time ends the range first, at byte 299_999.
    assertEquals(120_000L..299_999L, range(0, 20_000, 300_000, maxBytes = 900_000))
    // Too little buffered (9_999) gives no plan, and so does an ahead time whose end (100_000)
    // falls before the start.
    assertNull(range(0, 9_999, 1_800_000))
    assertNull(range(0, 20_000, 100_000))
    assertNull(range(0, 20_000, 1_800_000, length = C.LENGTH_UNSET.toLong()))
    // The share of 1_000 is 800, i.e. four fifths.
    assertEquals(800L, ReadAheadPlan.shareOf(1_000))
    // With a second argument of 0, refusal begins at exactly 1_048_576.
    assertTrue(ReadAheadPlan.refused(1_048_576, 0))
    assertFalse(ReadAheadPlan.refused(1_048_575, 0))
    assertFalse(ReadAheadPlan.refused(4_000_000, 1))
    // Yielding holds up to 14_999 against 10_000 and stops at 15_000.
    assertTrue(ReadAheadPlan.yields(10_000, 14_999))
    assertFalse(ReadAheadPlan.yields(10_000, 15_000))
  }

  /** Writes [length] bytes of [key] at [position] into [cache], as a data sink does. */
  private fun write(cache: Cache, key: String, position: Long, length: Int) {
    // startReadWrite locks the hole span; the file must be committed while the lock is held, and
    // the lock is then released so later reads and writes can take it.
    val hole = cache.startReadWrite(key, position, length.toLong())
    cache.commitFile(cache.startFile(key, position, length.toLong()).apply { writeBytes(ByteArray(length)) }, length.toLong())
    cache.releaseHoleSpan(hole)
  }

  @Test
  fun readAheadPlansAgainAfterARunThatFailedInFrontOfBytesAlreadyCached() {
    Host.device()
    val cache = StreamSessionCache.get(Host.app)!!
    val uri = "file:///missing/film"
    val key = StreamSessionCache.keyFactory.buildCacheKey(DataSpec(Uri.parse(uri)))
    // The content length of 100_000_000 places the read-ahead start at 12 % of it.
    cache.applyContentMetadataMutations(key, ContentMetadataMutations().also { ContentMetadataMutations.setContentLength(it, 100_000_000) })
    // 2 MiB cached just past the hole where read-ahead starts (12 % into the film).
    write(cache, key, 12_004_096, 2_097_152)
    val runs = AtomicInteger()
    val readAhead = ReadAhead(Host.app, cache, { runs.incrementAndGet(); FileDataSource() }, uri)
    var now = 0L
    // Each tick advances the time argument by 2_000. Success is a second run after the first
    // failed in front of the cached span.
    Host.runUntil { readAhead.onTick(0, 1_000_000, 20_000, true, now++ * 2_000); runs.get() == 2 }
    readAhead.stop()
  }

  @Test
  fun loadErrorsFailFastOn4xxAndWaitOutLostNetworkWhileThereIsRunway() {
    var runway = true
    val policy = LoadPolicy.errorPolicy { runway }
    val spec = DataSpec(Uri.parse("http://127.0.0.1/film"))
    fun delay(e: IOException, count: Int) =
      policy.getRetryDelayMsFor(LoadErrorInfo(LoadEventInfo(0, spec, 0), MediaLoadData(C.DATA_TYPE_MEDIA), e, count))
    val lost = HttpDataSource.HttpDataSourceException(spec, 2001, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
    val notFound = HttpDataSource.InvalidResponseCodeException(404, null, null, emptyMap(), spec, ByteArray(0))
    val stockRetries = policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA)

    // With runway, lost network waits 1 s, 2 s, 4 s and then 8 s per retry, staying at 8 s.
    assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L, 8_000L), (1..5).map { delay(lost, it) })
    // The minimum retry count answers from the last error seen: unlimited right after a lost
    // network with runway, back to the stock count after a 404.
    assertEquals(Int.MAX_VALUE, policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA))
    assertEquals(2_000L, delay(IOException(ConnectException()), 2))
    // A 404 wrapped as a cause still fails fast, with no retry delay.
    assertEquals(C.TIME_UNSET, delay(IOException(notFound), 1))
    assertEquals(stockRetries, policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA))
    assertEquals(C.TIME_UNSET, delay(ParserException.createForMalformedContainer("bad", lost), 1))
    // An unrelated IO error at count 3 waits 2 s, not the 4 s of lost-network doubling.
    assertEquals(2_000L, delay(IOException("disk"), 3))
    runway = false
    // Without runway, lost network is treated like any other error: a flat 2 s and stock retries.
    assertEquals(2_000L, delay(lost, 3))
    assertEquals(stockRetries, policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA))
  }

  @Test
  fun sessionCacheCapIsAShareOfTheFreeSpaceAboveTheFloorUpToTheCeiling() {
    val floor = StreamSessionCache.floorBytes()
    // Nothing above the floor gives a cap of 0; 1_000 bytes above it gives 800.
    assertEquals(0L, StreamSessionCache.capFor(floor))
    assertEquals(800L, StreamSessionCache.capFor(floor + 1_000))
    // The division and multiplication round the cap down to whole KiB before comparing it with 120
    // MiB.
    assertEquals(120L * 1024 * 1024, StreamSessionCache.capFor(900L * 1024 * 1024) / 1024 * 1024)
    // Huge free space is held to the 3 GiB ceiling.
    assertEquals(3L * 1024 * 1024 * 1024, StreamSessionCache.capFor(Long.MAX_VALUE / 2))
  }

  @Test
  fun evictorDropsTheOldestSpansOverTheCapAndAllWhileSpaceIsShort() {
    val files = Host.app.filesDir
    // 2_097_152 free blocks of 4096 bytes is 8 GiB, so only the 250-byte cap limits the cache.
    ShadowStatFs.registerStats(files, 4_194_304, 2_097_152, 2_097_152)
    val cache = SimpleCache(java.io.File(Host.app.cacheDir, "evict"), SessionCacheEvictor(250, files.path), StandaloneDatabaseProvider(Host.app))
    fun write(key: String) = write(cache, key, 0, 100)
    write("a")
    write("b")
    write("c")
    // Three 100-byte spans exceed the 250-byte cap, so the oldest, a, is dropped.
    assertEquals(setOf("b", "c"), cache.keys)
    // 1_000 blocks is about 4 MB free, which counts as short, so the next write drops every span,
    // the new one included.
    ShadowStatFs.registerStats(files, 4_194_304, 1_000, 1_000)
    write("d")
    assertEquals(emptySet<String>(), cache.keys)
  }

  @Test
  fun filmLogKeepsEachFilmsFiguresApartByGeneration() {
    val log = FilmSessionLog()
    // Before any film is opened, the generation reads 0.
    assertEquals(0, log.openGeneration())
    val first = log.opened(1_000, 10)
    log.tick(first, 300, 5_000)
    log.tick(first, 200, 9_000)
    log.planned(first)
    log.fetched(first, 64)
    log.fetched(first, -5)
    log.closed(100, 20)
    // Of the two ticks, the larger 300 is kept, while 9_000 comes from the later tick. The
    // negative fetch adds nothing, and closed fills the field that is null while open.
    assertEquals(FilmSessionRecord(first, 1_000, 300, 10, 20, 1, 64, 9_000), log.current())
    val second = log.opened(2_000, 30)
    // Calls tagged with the first generation after the second film opened change nothing.
    log.fetched(first, 99)
    log.planned(first)
    assertEquals(FilmSessionRecord(second, 2_000, 0, 30, null, 0, 0, 0), log.current())
  }
}
