/*
 * Copies the volume prop onto the player view's volume.
 */
package expo.modules.jambomedia

internal object VolumeProp : (JamboPlayerView, Float) -> Unit {
  override fun invoke(view: JamboPlayerView, volume: Float) {
    view.volume = volume
  }
}
