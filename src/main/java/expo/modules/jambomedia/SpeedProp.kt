/*
 * Copies the speed prop onto the view's playback speed.
 */
package expo.modules.jambomedia

internal object SpeedProp : (JamboPlayerView, Float) -> Unit {
  override fun invoke(view: JamboPlayerView, speed: Float) {
    view.speed = speed
  }
}
