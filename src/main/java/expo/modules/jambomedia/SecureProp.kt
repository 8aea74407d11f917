/*
 * Copies the secure prop onto the view, setting or clearing FLAG_SECURE.
 */
package expo.modules.jambomedia

internal object SecureProp : (JamboPlayerView, Boolean) -> Unit {
  override fun invoke(view: JamboPlayerView, secure: Boolean) {
    view.secure = secure
  }
}
