/*
 * Turns a player's window-mode string into one of three modes and applies that mode to an
 * activity. parse matches the string exactly against each key and throws WindowModeException when
 * none matches. applyTo sets the requested orientation first, then hides or shows the system bars
 * through the window's insets controller.
 */
package expo.modules.jambomedia

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** The window-level policy a player requests — parsed once from the JS module's string. */
internal enum class WindowMode(
  val key: String,
  val orientation: Int,
  val immersive: Boolean,
) {
  FREE("free", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, immersive = false),
  PORTRAIT("portrait", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, immersive = false),
  FULLSCREEN("fullscreen", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, immersive = true),
  ;

  fun applyTo(activity: Activity) {
    activity.requestedOrientation = orientation
    val insets = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    if (immersive) {
      insets.hide(WindowInsetsCompat.Type.systemBars())
      // Hidden bars come back briefly on an edge swipe instead of staying hidden.
      insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    } else {
      insets.show(WindowInsetsCompat.Type.systemBars())
    }
  }

  companion object {
    /**
     * Case matters, so "Fullscreen" throws.
     */
    fun parse(raw: String): WindowMode = entries.firstOrNull { it.key == raw } ?: throw WindowModeException(raw)
  }
}
