/*
 * Stand-in for React Native's DisplayMetricsHolder (React Native is not rebuilt; see ReactNative.kt):
 * the window and screen metrics that React lays out with.
 */
package com.facebook.react.uimanager

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

object DisplayMetricsHolder {
  private var windowDisplayMetrics: DisplayMetrics? = null
  private var screenDisplayMetrics: DisplayMetrics? = null

  /** The window's metrics come from the context's resources, the screen's from the whole display. */
  @Suppress("DEPRECATION")
  fun initDisplayMetrics(context: Context) {
    val window = DisplayMetrics().apply { setTo(context.resources.displayMetrics) }
    val screen = DisplayMetrics().apply { setTo(window) }
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(screen)
    windowDisplayMetrics = window
    screenDisplayMetrics = screen
  }

  fun getWindowDisplayMetrics(): DisplayMetrics = checkNotNull(windowDisplayMetrics)

  fun getScreenDisplayMetrics(): DisplayMetrics = checkNotNull(screenDisplayMetrics)

  fun setWindowDisplayMetrics(metrics: DisplayMetrics) {
    windowDisplayMetrics = metrics
  }

  fun setScreenDisplayMetrics(metrics: DisplayMetrics) {
    screenDisplayMetrics = metrics
  }
}
