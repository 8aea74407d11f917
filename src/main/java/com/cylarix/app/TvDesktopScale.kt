package com.cylarix.app

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import com.facebook.react.uimanager.DisplayMetricsHolder
import kotlin.math.roundToInt

/**
 * On a TV, lowers the density so that the longer screen side spans [DESKTOP_WIDTH_DP] dp, which
 * keeps the React tree laid out like the desktop web app.
 *
 * The tweak is TV-only, and it only ever lowers the density: a screen that is already at least
 * [DESKTOP_WIDTH_DP] dp wide is left alone.
 */
object TvDesktopScale {
  /** Width (dp) the UI is laid out at on TV. */
  const val DESKTOP_WIDTH_DP = 1280

  /**
   * Apply the desktop scale to a TV's [resources] by updating their DisplayMetrics in place.
   * No-op on non-TV devices/densities.
   */
  fun applyTo(resources: Resources): Resources {
    val cfg = resources.configuration
    // Any non-TV UI mode leaves resources untouched.
    if ((cfg.uiMode and Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION) return resources
    val widthDp = maxOf(cfg.screenWidthDp, cfg.screenHeightDp)
    // Unknown (zero) sizes or density would give a zero or meaningless target.
    if (widthDp <= 0 || cfg.densityDpi <= 0) return resources
    val physicalDensity = cfg.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
    // Example: a 1920 dp wide screen at density 2.0 gives 1920*2/1280 = 3.0, which is not lower,
    // so no change; 960 dp at 2.0 gives 1.5.
    val target = widthDp * physicalDensity / DESKTOP_WIDTH_DP
    if (target >= physicalDensity) return resources
    val dm = resources.displayMetrics
    // Already scaled; skips rewriting on repeated calls.
    if (dm.density == target) return resources
    dm.density = target
    dm.densityDpi = (DisplayMetrics.DENSITY_DEFAULT.toFloat() * target).roundToInt()
    // Font scale is reapplied on top of the new density so text keeps the user's size setting.
    dm.scaledDensity = target * cfg.fontScale
    return resources
  }

  /** On TV, gives React's screen metrics the same densities as its window metrics. */
  fun alignReactMetrics(context: Context) {
    val cfg = context.resources.configuration
    if ((cfg.uiMode and Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION) return
    DisplayMetricsHolder.initDisplayMetrics(context)
    val w = DisplayMetrics()
    // Copies are edited so the holder's previous objects are never mutated in place.
    w.setTo(DisplayMetricsHolder.getWindowDisplayMetrics())
    val s = DisplayMetrics()
    s.setTo(DisplayMetricsHolder.getScreenDisplayMetrics())
    // Only densities are copied; the screen's pixel sizes stay its own.
    s.density = w.density
    s.densityDpi = w.densityDpi
    s.scaledDensity = w.scaledDensity
    DisplayMetricsHolder.setWindowDisplayMetrics(w)
    DisplayMetricsHolder.setScreenDisplayMetrics(s)
  }
}
