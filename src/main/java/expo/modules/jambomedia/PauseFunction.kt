package expo.modules.jambomedia

/**
 * Pauses the player passed as the first argument.
 */
class PauseFunction : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? {
    val view = args[0] as JamboPlayerView
    view.pause()
    return Unit
  }
}
