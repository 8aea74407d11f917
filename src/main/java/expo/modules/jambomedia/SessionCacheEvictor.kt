package expo.modules.jambomedia

import androidx.media3.common.C
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheEvictor
import androidx.media3.datasource.cache.CacheSpan
import java.util.TreeSet

/**
 * Evicts the least recently used spans of the stream session cache while it holds more than
 * [capBytes], or while the free space of the volume holding [filesPath] is under
 * [StreamSessionCache.floorBytes].
 */
internal class SessionCacheEvictor(
  private val capBytes: Long,
  private val filesPath: String,
) : CacheEvictor {
  // Oldest touch first; spans touched at the same time are told apart by key and position.
  private val spans = TreeSet<CacheSpan> { a, b ->
    if (a.lastTouchTimestamp != b.lastTouchTimestamp) a.lastTouchTimestamp.compareTo(b.lastTouchTimestamp) else a.compareTo(b)
  }
  private var usedBytes = 0L

  override fun requiresCacheSpanTouches(): Boolean = true

  override fun onCacheInitialized() {}

  override fun onStartFile(cache: Cache, key: String, position: Long, length: Long) {
    if (length != C.LENGTH_UNSET.toLong()) evict(cache, length)
  }

  override fun onSpanAdded(cache: Cache, span: CacheSpan) {
    spans.add(span)
    usedBytes += span.length
    evict(cache, 0)
  }

  override fun onSpanRemoved(cache: Cache, span: CacheSpan) {
    spans.remove(span)
    usedBytes -= span.length
  }

  override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) {
    onSpanRemoved(cache, oldSpan)
    onSpanAdded(cache, newSpan)
  }

  private fun evict(cache: Cache, incomingBytes: Long) {
    while (spans.isNotEmpty() && (usedBytes + incomingBytes > capBytes || lowOnSpace(incomingBytes))) {
      cache.removeSpan(spans.first())
    }
  }

  // Unreadable free space never evicts.
  private fun lowOnSpace(incomingBytes: Long): Boolean {
    val free = StreamSessionCache.freeBytes(filesPath) ?: return false
    return free - incomingBytes < StreamSessionCache.floorBytes()
  }
}
