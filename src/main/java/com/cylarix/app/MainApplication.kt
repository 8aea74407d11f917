/*
 * Sets up React Native through Expo for the app. Resources get the TV desktop scale, the React
 * host is built lazily from the autolinked packages, and onCreate aligns React's metrics, sets the
 * release level, loads React Native and then tells Expo modules the application was created.
 */
package com.cylarix.app

import android.app.Application
import android.content.res.Configuration
import android.content.res.Resources
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  // See TvDesktopScale: keeps TV on the desktop web layout.
  override fun getResources(): Resources = TvDesktopScale.applyTo(super.getResources())

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here.
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    TvDesktopScale.alignReactMetrics(this)
    // "stable" uppercased is "STABLE"; if valueOf finds no such constant, the catch falls back to
    // STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwards the new configuration to Expo modules; React metrics are re-aligned in
    // MainActivity, not here.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
