package expo.modules.jambomedia

internal object JamboMediaModuleDefinitionClosure1x1x4 : (JamboPlayerView, Float) -> Unit {
  override fun invoke(view: JamboPlayerView, speed: Float) {
    view.speed = speed
  }
}
