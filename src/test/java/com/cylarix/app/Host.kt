package com.cylarix.app

import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The host's part around the app under Robolectric: Android starting the app, the device's
 * services, and a caller standing in for the JS bundle.
 */
object Host {
  val app: MainApplication
    get() = RuntimeEnvironment.getApplication() as MainApplication

  val expo: AppContext
    get() = app.reactHost.nativeModules.filterIsInstance<AppContext>().single()

  /** Android starts the launcher activity: create, start, resume. */
  fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

  /** Android applies a configuration change to the application and to the activity in front. */
  fun changeConfiguration(activity: ActivityController<MainActivity>, qualifiers: String) {
    RuntimeEnvironment.setQualifiers(qualifiers)
    val config = app.resources.configuration
    app.onConfigurationChanged(config)
    activity.configurationChange(config)
  }

  class JsError(val code: String, message: String?) : Exception("$code: $message")

  /** Calls a module function as JS does and waits for its promise. */
  fun call(module: String, function: String, vararg args: Any?): Any? =
    settle { expo.callFunction(module, function, args.toList(), it) }

  fun callView(view: android.view.View, function: String, vararg args: Any?): Any? =
    settle { expo.callViewFunction(view, function, args.toList(), it) }

  private fun settle(start: (Promise) -> Unit): Any? {
    var result: Result<Any?>? = null
    start(
      object : Promise {
        override fun resolve(value: Any?) {
          result = Result.success(value)
        }

        override fun reject(code: String, message: String?, cause: Throwable?) {
          result = Result.failure(JsError(code, message))
        }
      },
    )
    runUntil { result != null }
    return result!!.getOrThrow()
  }

  /** Lets the app run, time passing on the main looper, until [done] holds. */
  fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      check(System.currentTimeMillis() < deadline) { "Timed out" }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(2)
    }
  }
}
