package expo.modules.jambomedia

internal object JamboMediaModuleDefinitionClosure1x1x5 : (JamboPlayerView, Boolean) -> Unit {
  override fun invoke(view: JamboPlayerView, secure: Boolean) {
    view.secure = secure
  }
}
