/*
 * Stand-in for expo-splash-screen (Expo is not rebuilt; see expo/modules/Expo.kt): keeps the splash
 * of the activity it is registered on, which JS would hide once its first screen is drawn.
 */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    this.activity = activity
  }
}
