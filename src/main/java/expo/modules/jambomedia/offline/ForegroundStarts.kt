package expo.modules.jambomedia.offline

/** Decides whether a service start command has to put the service in the foreground. */
internal object ForegroundStarts {
  /**
   * Action string the base service uses for its restart command.
   */
  const val MEDIA3_ACTION_RESTART = "androidx.media3.exoplayer.downloadService.action.RESTART"

  /**
   * A restart command counts as needing the foreground even without the foreground extra.
   */
  fun required(action: String?, foregroundExtra: Boolean): Boolean =
      foregroundExtra || action == MEDIA3_ACTION_RESTART
}
