package expo.modules.jambomedia

internal object JamboMediaModuleDefinitionClosure1x1x3 : (JamboPlayerView, Float) -> Unit {
  override fun invoke(view: JamboPlayerView, volume: Float) {
    view.volume = volume
  }
}
