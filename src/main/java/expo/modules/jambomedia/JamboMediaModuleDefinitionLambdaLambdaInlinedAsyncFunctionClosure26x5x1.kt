package expo.modules.jambomedia

import expo.modules.kotlin.Promise

// region AsyncFunctionComponent
// Promise-first branch of the inlined AsyncFunction; the promise itself is taken as the view
@Suppress("UNCHECKED_CAST")
class JamboMediaModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure26x5x1 : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val jamboPlayerView = promise as Any as JamboPlayerView
    jamboPlayerView.play()
  }
}
// endregion
