/*
 * Casts the first argument to JamboPlayerView, calls play, and returns Unit.
 */
package expo.modules.jambomedia

class PlayFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val jamboPlayerView = args[0] as JamboPlayerView
    jamboPlayerView.play()
    return Unit
  }
}
