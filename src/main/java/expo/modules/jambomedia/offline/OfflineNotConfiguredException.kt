package expo.modules.jambomedia.offline

import expo.modules.kotlin.exception.CodedException

/**
 * A download was attempted before configureOffline() had stored the API base URL and a token.
 */
internal class OfflineNotConfiguredException :
  CodedException(
    code = "OFFLINE_NOT_CONFIGURED",
    message = "configureOffline() must be called with the API base URL and a token before downloading.",
    cause = null,
  )
