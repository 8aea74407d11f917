package expo.modules.jambomedia

/**
 * Seeks the player (first argument) to the position given as the second argument.
 */
class JamboMediaModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure26x5x9 : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? {
    val view = args[0]
    val positionMs = (args[1] as Number).toDouble()
    (view as JamboPlayerView).seekTo(positionMs.toLong())
    return Unit
  }
}
