package expo.modules.jambomedia

// region AsyncFunctionComponent
@Suppress("UNCHECKED_CAST")
class JamboMediaModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure26x5x16 : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val jamboPlayerView = args[0] as JamboPlayerView
    val uri = args[1] as String
    val play = args[2] as Boolean
    jamboPlayerView.replaceSource(uri, play)
    return Unit
  }
}
// endregion
