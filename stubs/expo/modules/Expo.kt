/*
 * Stand-ins for Expo's app-level classes (expo-modules-core is not rebuilt: its host is React
 * Native's, whose JS engine cannot load on the JVM). Written from the app's callers.
 */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModulesProvider

/** Hands the activity's lifecycle to the delegate it wraps. */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onDestroy() = delegate.onDestroy()

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}

/** What Expo packages listen to of the Application's lifecycle. */
interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}

  fun onConfigurationChanged(newConfig: Configuration) {}
}

object ApplicationLifecycleDispatcher {
  /** The packages' listeners; none of the app's packages brings one. */
  val listeners = mutableListOf<ApplicationLifecycleListener>()

  fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners.forEach { it.onConfigurationChanged(newConfig) }
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}

/** Registers the modules that autolinking listed, as one native module: their AppContext. */
class ExpoModulesPackage(private val modulesProvider: ModulesProvider = ExpoModulesPackageList()) : ReactPackage {
  override fun createNativeModules(host: ReactHost): List<Any> = listOf(AppContext(host, modulesProvider))
}
