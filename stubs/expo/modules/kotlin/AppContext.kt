/*
 * Stand-in for Expo's module host (expo-modules-core is not rebuilt: its host is React Native's,
 * whose JS engine cannot load on the JVM). It keeps each registered module's definition, so that a
 * caller standing in for JS can call a module function by name with JS values (String, Double,
 * Boolean, Map, List, null) and get its result or its coded error through a Promise, create a
 * module's view in the running surface, set its props by name and call its view functions. Module
 * functions run off the main thread, view functions on it. Written from the project's callers.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.ReactHost
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.ViewDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

interface ModulesProvider {
  fun getModulesList(): List<Class<out Module>>
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(private val host: ReactHost, modulesProvider: ModulesProvider) {
  val reactContext: Context?
    get() = host.context

  val currentActivity: Activity?
    get() = host.currentActivity

  /** The modules' definitions by module name. */
  val registry: Map<String, ModuleDefinitionData> =
    modulesProvider.getModulesList()
      .map { type -> type.getDeclaredConstructor().newInstance().also { it.appContext = this }.definition() }
      .associateBy { it.name }

  private val modulesQueue = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val mainQueue = Handler(Looper.getMainLooper())

  fun callFunction(module: String, name: String, args: List<Any?>, promise: Promise) {
    val function = checkNotNull(registry[module]?.functions?.get(name)) { "$module has no function $name" }
    modulesQueue.launch { settle(promise) { function(args) } }
  }

  /** Creates the module's view with the current activity and mounts it in the running surface. */
  fun createView(module: String): View {
    val definition = checkNotNull(registry[module]?.view) { "$module has no view" }
    val view = definition.viewClass.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(currentActivity ?: reactContext, this)
    host.surface?.view?.addView(view)
    return view
  }

  fun setViewProp(view: View, name: String, value: Any?) =
    checkNotNull(viewDefinition(view).props[name]) { "No prop $name" }(view, value)

  fun callViewFunction(view: View, name: String, args: List<Any?>, promise: Promise) {
    val function = checkNotNull(viewDefinition(view).functions[name]) { "No view function $name" }
    mainQueue.post { settle(promise) { function(arrayOf(view, *args.toTypedArray())) } }
  }

  private fun viewDefinition(view: View): ViewDefinition =
    registry.values.firstNotNullOf { definition -> definition.view?.takeIf { it.viewClass == view.javaClass } }

  private inline fun settle(promise: Promise, call: () -> Any?) {
    try {
      promise.resolve(call().takeUnless { it == Unit })
    } catch (e: CodedException) {
      promise.reject(e.code, e.message, e)
    } catch (e: Exception) {
      promise.reject("ERR_UNEXPECTED", e.toString(), e)
    }
  }
}
