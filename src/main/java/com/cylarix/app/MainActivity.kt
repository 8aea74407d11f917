package com.cylarix.app

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  // Keep the React tree sized for the desktop web layout while on TV (see TvDesktopScale).
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // A configuration change can reset densities, so React's metrics are realigned after the
    // framework applies it.
    TvDesktopScale.alignReactMetrics(applicationContext)
  }

  override fun onResume() {
    super.onResume()
    // Realigned on resume in case the display metrics changed while the activity was in the
    // background.
    TvDesktopScale.alignReactMetrics(applicationContext)
  }

  /**
   * Every Resources lookup by this activity goes through the TV density change, so layout and
   * React agree on dp.
   */
  override fun getResources(): Resources = TvDesktopScale.applyTo(super.getResources())

  override fun onCreate(savedInstanceState: Bundle?) {
    // Registered before super.onCreate so the splash screen is attached before the React view is
    // created.
    SplashScreenManager.registerOnActivity(this)
    // The saved instance state is intentionally not restored; every launch starts fresh.
    super.onCreate(null)
    // Runs after super.onCreate so React's metrics holder sees the activity's scaled resources.
    TvDesktopScale.alignReactMetrics(applicationContext)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate], wrapped by Expo's
   * [ReactActivityDelegateWrapper].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              // If you opted-in for the New Architecture, we enable the Fabric Renderer.
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  /**
   * On API levels 30 and below, back moves the task to the background instead of finishing the
   * root activity.
   */
  @Suppress("deprecation")
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) returns false when this activity is not the task root.
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      // Skips the default finish once the task has been moved back.
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
