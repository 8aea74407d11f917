/*
 * Passes the source's uri and start position; a null source gives null and 0, leaving no player.
 */
package expo.modules.jambomedia

internal object SourceProp : (JamboPlayerView, PlaybackSource?) -> Unit {
  override fun invoke(view: JamboPlayerView, source: PlaybackSource?) {
    view.setSource(source?.uri, source?.startPositionMs ?: 0L)
  }
}
