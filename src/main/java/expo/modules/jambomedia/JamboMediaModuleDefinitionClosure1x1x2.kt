package expo.modules.jambomedia

internal object JamboMediaModuleDefinitionClosure1x1x2 : (JamboPlayerView, Boolean) -> Unit {
  override fun invoke(view: JamboPlayerView, paused: Boolean) {
    view.paused = paused
  }
}
