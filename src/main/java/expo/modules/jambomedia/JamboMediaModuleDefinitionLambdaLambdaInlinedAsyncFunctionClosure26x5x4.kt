package expo.modules.jambomedia

import expo.modules.kotlin.Promise

/**
 * Promise-taking form of the pause function; here the promise slot is treated as the view.
 */
class JamboMediaModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure26x5x4 : (Array<out Any?>, Promise) -> Unit {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    val view = promise as JamboPlayerView
    view.pause()
  }
}
