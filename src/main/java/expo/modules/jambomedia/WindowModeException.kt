/*
 * Error, coded ERR_WINDOW_MODE, thrown when a window-mode string matches no known key.
 */
package expo.modules.jambomedia

import expo.modules.kotlin.exception.CodedException

internal class WindowModeException(raw: String) :
  CodedException("ERR_WINDOW_MODE", "Unknown window mode '$raw'; expected 'free', 'portrait' or 'fullscreen'.", null)
