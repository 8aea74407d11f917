package expo.modules.jambomedia

import expo.modules.kotlin.Promise

/**
 * Promise-taking form of the pause function; the view is the first argument and the promise is settled here.
 */
class PausePromiseFunction : (Array<out Any?>, Promise) -> Unit {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    val view = args[0] as JamboPlayerView
    view.pause()
    promise.resolve(null)
  }
}
