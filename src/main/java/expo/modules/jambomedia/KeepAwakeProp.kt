/*
 * Copies the keepAwake prop from JS onto the player view.
 */
package expo.modules.jambomedia

internal object KeepAwakeProp : (JamboPlayerView, Boolean) -> Unit {
  override fun invoke(view: JamboPlayerView, keepAwake: Boolean) {
    view.keepAwake = keepAwake
  }
}
