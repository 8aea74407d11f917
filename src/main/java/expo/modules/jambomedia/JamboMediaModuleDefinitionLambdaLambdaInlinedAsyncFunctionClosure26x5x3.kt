package expo.modules.jambomedia

@Suppress("UNCHECKED_CAST")
class JamboMediaModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure26x5x3 : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val jamboPlayerView = args[0] as JamboPlayerView
    jamboPlayerView.play()
    return Unit
  }
}
