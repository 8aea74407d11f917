/*
 * Casts the view, the URI string and the play flag from arguments 0, 1 and 2, calls replaceSource,
 * and returns Unit.
 */
package expo.modules.jambomedia

class ReplaceSourceFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val jamboPlayerView = args[0] as JamboPlayerView
    val uri = args[1] as String
    val play = args[2] as Boolean
    jamboPlayerView.replaceSource(uri, play)
    return Unit
  }
}
