package expo.modules.jambomedia

// region AsyncFunctionComponent
@Suppress("UNCHECKED_CAST")
class JamboMediaModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure26x5x12 : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val jamboPlayerView = args[0] as JamboPlayerView
    val offset = args[1] as Double
    jamboPlayerView.seekBy(offset.toLong())
    return Unit
  }
}
// endregion
