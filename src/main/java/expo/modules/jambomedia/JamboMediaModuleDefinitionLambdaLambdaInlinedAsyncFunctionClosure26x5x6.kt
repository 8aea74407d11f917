package expo.modules.jambomedia

/**
 * Pauses the player passed as the first argument.
 */
class JamboMediaModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure26x5x6 : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? {
    val view = args[0] as JamboPlayerView
    view.pause()
    return Unit
  }
}
