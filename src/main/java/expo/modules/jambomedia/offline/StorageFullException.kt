package expo.modules.jambomedia.offline

import expo.modules.kotlin.exception.CodedException

/**
 * Not enough free space to start this download.
 */
internal class StorageFullException(
  neededBytes: Long,
  freeBytes: Long,
) : CodedException(
    code = "STORAGE_FULL",
    message = "Not enough space on this device: ${megabytes(neededBytes)} needed, ${megabytes(freeBytes)} free.",
    cause = null,
  )
