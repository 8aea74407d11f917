/*
 * Stand-ins for React Native's defaults for the New Architecture (React Native is not rebuilt; see
 * ReactNative.kt). Written from the app's callers.
 */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /** Read when React Native loads, so it is set before. */
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  var fabricEnabled: Boolean = false
    private set

  internal fun load() {
    // Every release level runs the New Architecture, Fabric included.
    fabricEnabled = true
  }
}

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
