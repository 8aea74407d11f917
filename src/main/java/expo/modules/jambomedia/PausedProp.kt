/*
 * Copies the paused prop onto the view, which toggles playWhenReady.
 */
package expo.modules.jambomedia

internal object PausedProp : (JamboPlayerView, Boolean) -> Unit {
  override fun invoke(view: JamboPlayerView, paused: Boolean) {
    view.paused = paused
  }
}
