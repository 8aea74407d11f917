package expo.modules.jambomedia

import expo.modules.kotlin.Promise

// Promise-taking form of the play function; the view is the first argument and the promise is settled here
class PlayPromiseFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val jamboPlayerView = args[0] as JamboPlayerView
    jamboPlayerView.play()
    promise.resolve(null)
  }
}
