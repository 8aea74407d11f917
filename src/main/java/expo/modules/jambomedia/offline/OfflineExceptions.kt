/*
 * Formats byte counts for messages as decimal megabytes or gigabytes.
 */
package expo.modules.jambomedia.offline

/**
 * 1_500_000_000 gives "1.5 GB"; 2_499_999 truncates to "2 MB".
 */
internal fun megabytes(bytes: Long): String =
  if (bytes >= 1_000_000_000L) "%.1f GB".format(bytes / 1_000_000_000.0) else "${bytes / 1_000_000} MB"
