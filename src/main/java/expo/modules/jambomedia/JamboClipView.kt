/*
 * Native view that plays one video URI in an endless loop through ExoPlayer, drawing into a
 * TextureView inside an aspect-ratio frame. It reports status, first frame, loop and error events
 * to the JavaScript side. Prop setters store their values in fields and also apply them to the
 * current player, so a player created later by prepare starts with the same settings. A player is
 * built when a source is set or the view is attached, and it is released when the source changes
 * or the view is detached. While the video plays, a main-thread ticker re-emits status every 250
 * ms.
 */
package expo.modules.jambomedia

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.createViewEvent
import expo.modules.kotlin.views.ExpoView
import playback.KeepAwakeManager
import playback.PlaybackResources

class JamboClipView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout: Boolean = true

  private val onStatus by createViewEvent()
  private val onFirstFrame by createViewEvent()
  private val onLoop by createViewEvent()
  private val onError by createViewEvent()

  /**
   * Zoom is the default; setResizeMode switches to fit only for "contain".
   */
  private val frame = AspectRatioFrameLayout(context).apply {
    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
  }
  private val texture = TextureView(context)
  private val container = FrameLayout(context)

  /**
   * Null whenever no source is set or the view is detached.
   */
  private var player: ExoPlayer? = null
  private var keepAwake = false
  private var muted = false
  private var paused = true
  private var speed = 1f
  private var uri: String? = null

  private val handler = Handler(Looper.getMainLooper())
  /**
   * The ticker re-posts itself only while playing, so it stops on its own after a pause or the end
   * of playback.
   */
  private val ticker = object : Runnable {
    override fun run() {
      emitStatus()
      if (player?.isPlaying == true) {
        handler.postDelayed(this, 250)
      }
    }
  }

  private val listener = object : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
      emitStatus()
    }

    override fun onRenderedFirstFrame() {
      onFirstFrame(
        mapOf(
          "positionMs" to (player?.currentPosition ?: 0L).toDouble()
        )
      )
    }

    override fun onPositionDiscontinuity(
      oldPosition: Player.PositionInfo,
      newPosition: Player.PositionInfo,
      reason: Int
    ) {
      // With REPEAT_MODE_ONE, each wrap back to the start is an automatic transition; seeks and
      // other jumps are filtered out and never counted as loops.
      if (reason != Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
        return
      }

      onLoop(
        mapOf(
          "durationMs" to (player?.duration ?: 0L).coerceAtLeast(0L).toDouble()
        )
      )
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
      // Zero dimensions are skipped to avoid dividing by zero.
      if (videoSize.width <= 0 || videoSize.height <= 0) {
        return
      }

      // Uses the display ratio, not the stored one: 1440x1080 with a pixel ratio of 1.333 gives
      // about 1.777, the same as 1920x1080 with square pixels.
      frame.setAspectRatio(
        videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height.toFloat()
      )
    }

    override fun onPlayerError(error: PlaybackException) {
      onError(
        mapOf(
          "code" to error.errorCodeName,
          "message" to (error.message ?: "")
        )
      )
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
      // Clearing first keeps at most one ticker pending when the playing state flips.
      handler.removeCallbacks(ticker)
      emitStatus()
      if (isPlaying) {
        handler.postDelayed(ticker, 250)
      }
    }
  }

  init {
    frame.addView(
      texture,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
    )

    container.addView(
      frame,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
        Gravity.CENTER
      )
    )
    addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
  }

  fun setSource(next: String?) {
    // Re-sending the same URI, including null to null, keeps the running player instead of
    // restarting it.
    if (next == uri) {
      return
    }

    release()
    uri = next
    // A null or empty source leaves the view with no player.
    if (!next.isNullOrEmpty()) {
      prepare(next)
    }
  }

  fun setPaused(value: Boolean) {
    paused = value
    player?.playWhenReady = !value
  }

  fun setMuted(value: Boolean) {
    muted = value
    player?.volume = if (value) 0f else 1f
  }

  fun setSpeed(value: Float) {
    // Out-of-range values are clamped: 8 becomes 4 and 0.1 becomes 0.25.
    speed = value.coerceIn(0.25f, 4f)
    player?.setPlaybackSpeed(speed)
  }

  fun setResizeMode(mode: String) {
    frame.resizeMode = if (mode == "contain") {
      AspectRatioFrameLayout.RESIZE_MODE_FIT
    } else {
      AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }
  }

  fun setKeepAwake(value: Boolean) {
    keepAwake = value
    // Screen wake is held only while attached; onAttachedToWindow reapplies the stored flag.
    KeepAwakeManager.setKeepAwake(appContext.currentActivity, this, value && isAttachedToWindow)
  }

  fun seekTo(positionMs: Long) {
    player?.seekTo(positionMs.coerceAtLeast(0L))
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Rebuilds the player that detach released, using the URI that was kept.
    if (player == null) {
      uri?.let { current ->
        if (current.isNotEmpty()) {
          prepare(current)
        }
      }
    }
    KeepAwakeManager.setKeepAwake(appContext.currentActivity, this, keepAwake)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    KeepAwakeManager.setKeepAwake(appContext.currentActivity, this, false)
    // uri is not cleared, so reattaching the view resumes the same source.
    release()
  }

  private fun prepare(source: String) {
    val audioAttributes = AudioAttributes.Builder()
      .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
      .setUsage(C.USAGE_MEDIA)
      .build()

    val next = ExoPlayer.Builder(context)
      .setMediaSourceFactory(DefaultMediaSourceFactory(PlaybackResources.createDataSourceFactory(context)))
      .setLooper(PlaybackResources.playbackLooper())
      .setLoadControl(
        DefaultLoadControl.Builder()
          .setBufferDurationsMs(2_500, 12_000, 500, 1_000)
          .build()
      )
      .setAudioAttributes(audioAttributes, true)
      .setHandleAudioBecomingNoisy(true)
      .build()

    // Looping the single item is what produces the loop events.
    next.repeatMode = Player.REPEAT_MODE_ONE
    next.volume = if (muted) 0f else 1f
    next.setPlaybackSpeed(speed)
    next.addListener(listener)
    next.setVideoTextureView(texture)
    next.setMediaItem(MediaItem.fromUri(source))
    next.playWhenReady = !paused
    next.prepare()
    player = next
  }

  private fun release() {
    handler.removeCallbacks(ticker)
    player?.let {
      it.removeListener(listener)
      // The listener is removed before release, so the dying player sends no more events to this
      // view.
      it.clearVideoTextureView(texture)
      it.release()
    }
    player = null
  }

  private fun emitStatus() {
    val current = player ?: return
    onStatus(
      mapOf(
        "positionMs" to current.currentPosition.coerceAtLeast(0L).toDouble(),
        "durationMs" to current.duration.takeIf { value -> value != C.TIME_UNSET }?.toDouble()
          ?: 0.0,
        "bufferedMs" to current.bufferedPosition.coerceAtLeast(0L).toDouble(),
        "isPlaying" to current.isPlaying,
        "isBuffering" to (current.playbackState == Player.STATE_BUFFERING),
        "isReady" to (current.playbackState == Player.STATE_READY)
      )
    )
  }
}
