/*
 * Stand-ins for React Native's host classes (React Native is not rebuilt: its JS engine cannot load
 * on the JVM). The host holds the app's packages and their native modules, the surface that the
 * activity shows and the activity in front; no JS runs. Written from the app's callers.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(host: ReactHost): List<Any>
}

/** The root view React renders the app key's component into. */
class ReactSurface(val moduleName: String, val view: FrameLayout)

open class ReactHost(val context: Context, private val packages: List<ReactPackage>) {
  /** Created when the first surface starts, as React Native starts its instance then. */
  val nativeModules: List<Any> by lazy { packages.flatMap { it.createNativeModules(this) } }

  var surface: ReactSurface? = null
    private set

  @Volatile
  var currentActivity: Activity? = null
    private set

  fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface {
    // The instance, and with it the native modules, starts with the first surface.
    nativeModules.size
    return ReactSurface(moduleName, FrameLayout(context)).also { surface = it }
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
  }
}

open class ReactActivityDelegate(
  protected val activity: ReactActivity?,
  private val mainComponentName: String?,
) {
  protected open val reactHost: ReactHost
    get() = (activity!!.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let(::loadApp)
  }

  protected open fun loadApp(appKey: String) {
    activity!!.setContentView(reactHost.createSurface(activity, appKey, null).view)
  }

  open fun onResume() = reactHost.onHostResume(activity!!)

  open fun onDestroy() = reactHost.onHostDestroy(activity!!)

  /** Sent to JS, where no back handler is registered, so React hands it to the activity's default. */
  open fun onBackPressed(): Boolean {
    activity!!.invokeDefaultOnBackPressed()
    return true
  }
}

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}
