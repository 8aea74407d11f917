package expo.modules.jambomedia

internal object JamboMediaModuleDefinitionClosure1x1x6 : (JamboPlayerView, Boolean) -> Unit {
  override fun invoke(view: JamboPlayerView, keepAwake: Boolean) {
    view.keepAwake = keepAwake
  }
}
