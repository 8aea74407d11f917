package expo.modules.jambomedia

import expo.modules.kotlin.Promise

// region AsyncFunctionComponent
// Promise-taking branch of the inlined AsyncFunction; the view is the first argument and the promise is settled here
@Suppress("UNCHECKED_CAST")
class JamboMediaModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure26x5x1 : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val jamboPlayerView = args[0] as JamboPlayerView
    jamboPlayerView.play()
    promise.resolve(null)
  }
}
// endregion
