package expo.modules.jambomedia.offline

import expo.modules.kotlin.exception.CodedException

/**
 * Thrown when a licence is requested that this device has no record of.
 */
class LicenceNotFoundException(uuid: String) :
    CodedException("LICENCE_NOT_FOUND", "No licence on this device for $uuid.", null)
