package expo.modules.jambomedia

/**
 * Seeks the player (first argument) to the position given as the second argument.
 */
class SeekToFunction : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? {
    val view = args[0] as JamboPlayerView
    val positionMs = args[1] as Number
    view.seekTo(positionMs.toLong())
    return Unit
  }
}
