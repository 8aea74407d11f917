/*
 * Truncates the Double offset toward zero before calling seekBy, so 1500.7 becomes 1500
 * milliseconds.
 */
package expo.modules.jambomedia

class SeekByFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val jamboPlayerView = args[0] as JamboPlayerView
    val offset = args[1] as Double
    jamboPlayerView.seekBy(offset.toLong())
    return Unit
  }
}
