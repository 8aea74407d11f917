package expo.modules.jambomedia

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceView
import android.view.WindowManager
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpUtil
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.ContentMetadataMutations
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import expo.modules.jambomedia.offline.LicenceVault
import expo.modules.jambomedia.offline.OfflineCache
import expo.modules.jambomedia.offline.SignedUrlResolver
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * The film player: one ExoPlayer that runs on the shared playback thread and draws into a
 * SurfaceView. Streams read through [StreamSessionCache] and are filled ahead by [ReadAhead] from
 * the progress loop; a `jambo://download/{uuid}` source plays from the encrypted offline cache when
 * the vault allows it. Props and view functions arrive on the main thread and are handed to the
 * playback thread.
 */
class JamboPlayerView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  private val handler = Handler(playbackThread.looper)
  private val surface = SurfaceView(context)

  /** Touched on the playback thread only, like everything below it. */
  internal var player: ExoPlayer? = null
    private set
  private var readAhead: ReadAhead? = null
  private var uri: String? = null

  /** The [StreamSessionCache] that the open source reads through, which its release then wipes. */
  private var sessionCache: Cache? = null

  /** The stream's length in bytes, as its origin answered it; written on a loader thread. */
  @Volatile private var streamLength = C.LENGTH_UNSET.toLong()

  /** Where a released film resumes when the view is attached again. */
  private var resumeAtMs = 0L

  /** What is buffered ahead of the playhead, read off the playback thread by the load error policy. */
  @Volatile private var bufferedAheadMs = 0L

  var paused = false
    set(value) {
      field = value
      onPlayer { it.playWhenReady = !value }
    }

  var volume = 1f
    set(value) {
      field = value
      onPlayer { it.volume = value }
    }

  var speed = 1f
    set(value) {
      field = value
      onPlayer { it.setPlaybackSpeed(value) }
    }

  /** Keeps the film out of screenshots and screen recordings while set. */
  var secure = false
    set(value) {
      field = value
      setWindowFlag(WindowManager.LayoutParams.FLAG_SECURE, value)
    }

  var keepAwake = false
    set(value) {
      field = value
      setWindowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, value && isAttachedToWindow)
    }

  private val progress =
    object : Runnable {
      override fun run() {
        val p = player ?: return
        bufferedAheadMs = (p.bufferedPosition - p.currentPosition).coerceAtLeast(0L)
        recordStreamLength()
        readAhead?.onTick(
          p.currentPosition,
          p.duration,
          p.bufferedPosition,
          p.playbackState == Player.STATE_READY,
          SystemClock.elapsedRealtime(),
        )
        handler.postDelayed(this, PROGRESS_EVERY_MS)
      }
    }

  init {
    addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  /** Sending the source that already plays again keeps it playing where it is. */
  fun setSource(uri: String?, startPositionMs: Long) {
    handler.post { if (uri != this.uri || player == null) open(uri, startPositionMs, !paused) }
  }

  fun play() = onPlayer { it.play() }

  fun pause() = onPlayer { it.pause() }

  fun seekTo(positionMs: Long) = onPlayer { it.seekTo(positionMs.coerceAtLeast(0L)) }

  fun seekBy(offsetMs: Long) = onPlayer { it.seekTo((it.currentPosition + offsetMs).coerceAtLeast(0L)) }

  /** The same file under a new URL goes on from where it is; another file starts from the top. */
  fun replaceSource(uri: String, play: Boolean) {
    handler.post { open(uri, if (isSameFile(uri)) player?.currentPosition ?: 0L else 0L, play) }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    setWindowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, keepAwake)
    handler.post { if (player == null && uri != null) open(uri, resumeAtMs, !paused) }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    setWindowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, false)
    handler.post {
      resumeAtMs = player?.currentPosition ?: resumeAtMs
      release(wipe = true)
    }
  }

  /** Releases what plays now and builds the player for [next]; none for a null or empty source. */
  private fun open(next: String?, startPositionMs: Long, playWhenReady: Boolean) {
    // A new URL of the same file keeps the session cache and its film.
    release(wipe = !isSameFile(next))
    uri = next
    resumeAtMs = startPositionMs
    if (next.isNullOrEmpty()) return

    val uuid = SignedUrlResolver.uuidOf(Uri.parse(next))
    val dataSource = if (uuid != null) offlineSource(uuid) ?: return else streamSource(next)
    val p =
      ExoPlayer.Builder(context)
        .setLooper(handler.looper)
        .setLoadControl(LoadPolicy.loadControl(context))
        .setMediaSourceFactory(
          DefaultMediaSourceFactory(dataSource)
            .setLoadErrorHandlingPolicy(LoadPolicy.errorPolicy { bufferedAheadMs > 0L }),
        )
        .build()
    p.setVideoSurfaceView(surface)
    p.volume = volume
    p.setPlaybackSpeed(speed)
    p.setMediaItem(MediaItem.fromUri(next), startPositionMs)
    p.playWhenReady = playWhenReady
    p.prepare()
    player = p
    handler.post(progress)
  }

  private fun isSameFile(next: String?): Boolean {
    val current = uri ?: return false
    return next != null && StreamSessionCache.fileIdentity(next) == StreamSessionCache.fileIdentity(current)
  }

  /**
   * Reads what read-ahead put in the session cache, and the rest from the origin; with no cache,
   * all from the origin. The player does not write the cache: a writer locks the whole open-ended
   * rest of the file it streams, which would shut read-ahead out of it.
   */
  private fun streamSource(uri: String): DataSource.Factory {
    val upstream = OfflineCache.httpFactory()
    val cache = StreamSessionCache.get(context) ?: return upstream
    readAhead = ReadAhead(context, cache, upstream, uri)
    sessionCache = cache
    val lengthFromOrigin =
      object : TransferListener {
        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
          val headers = source.responseHeaders.mapKeys { it.key.lowercase() }
          streamLength = HttpUtil.getDocumentSize(headers["content-range"]?.firstOrNull()).takeIf { it > 0 }
            ?: headers["content-length"]?.firstOrNull()?.toLongOrNull()?.takeIf { dataSpec.position == 0L }
            ?: return
        }

        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytes: Int) {}

        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
      }
    return CacheDataSource.Factory()
      .setCache(cache)
      .setUpstreamDataSourceFactory { upstream.createDataSource().apply { addTransferListener(lengthFromOrigin) } }
      .setCacheWriteDataSinkFactory(null)
      .setCacheKeyFactory(StreamSessionCache.keyFactory)
  }

  /**
   * Puts the stream's length where read-ahead's plan reads it: the session cache's metadata, which
   * the cache drops again while it holds none of the stream's bytes.
   */
  private fun recordStreamLength() {
    val cache = sessionCache ?: return
    val key = StreamSessionCache.fileIdentity(uri ?: return)
    if (streamLength <= 0L || ContentMetadata.getContentLength(cache.getContentMetadata(key)) > 0L) return
    val mutations = ContentMetadataMutations()
    ContentMetadataMutations.setContentLength(mutations, streamLength)
    runCatching { cache.applyContentMetadataMutations(key, mutations) }
  }

  /** The encrypted offline copy, or null when the vault does not allow it to play. */
  private fun offlineSource(uuid: String): DataSource.Factory? {
    val verdict = LicenceVault(context).playable(uuid)
    if (!verdict.allowed) {
      Log.w(TAG, "Offline playback of $uuid refused: ${verdict.reason}")
      return null
    }
    return OfflineCache.readFactory(
      context,
      ResolvingDataSource.Factory(OfflineCache.httpFactory(), SignedUrlResolver(context)),
    )
  }

  /** Ends the film: the read-ahead stops and, when [wipe] is set, the session cache closes its stats. */
  private fun release(wipe: Boolean) {
    handler.removeCallbacks(progress)
    readAhead?.stop()
    readAhead = null
    player?.release()
    player = null
    bufferedAheadMs = 0L
    streamLength = C.LENGTH_UNSET.toLong()
    if (sessionCache != null && wipe) StreamSessionCache.wipe(context)
    sessionCache = null
  }

  private fun onPlayer(action: (ExoPlayer) -> Unit) {
    handler.post { player?.let(action) }
  }

  private fun setWindowFlag(flag: Int, on: Boolean) {
    val window = appContext.currentActivity?.window ?: return
    if (on) window.addFlags(flag) else window.clearFlags(flag)
  }

  private companion object {
    const val TAG = "JamboPlayerView"
    const val PROGRESS_EVERY_MS = 500L

    /** One thread runs every player, their progress loops and their read-ahead ticks. */
    val playbackThread by lazy { HandlerThread("jambo-playback").apply { start() } }
  }
}
