package com.cylarix.app

import android.view.View
import expo.modules.jambomedia.JamboPlayerView
import expo.modules.jambomedia.onPlayback
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start command: Android launches the app under Robolectric (the Application from the
 * manifest, then MainActivity through create, start and resume) on a phone with Play services;
 * it prints the modules, functions and views that the React host holds, then makes the calls
 * given, separated by ';', as the JS bundle would:
 *   Module.function(JSON arguments)   a module function
 *   view.prop = JSON value            a prop of the module's view, created on first use
 *   view.function(JSON arguments)     a view function
 *   player                            what the view's player is doing
 *   wait N                            N seconds of the app running
 */
fun main(args: Array<String>) {
  System.setProperty("jambo.calls", args.joinToString(";"))
  val result = JUnitCore().run(Request.aClass(AppStart::class.java))
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppStart {
  private var view: View? = null

  @Test
  fun start() {
    Host.installPlayServices()
    Host.launch()
    println("Started ${Host.app.packageName}: ${Host.app.reactHost.surface?.moduleName} in ${Host.expo.currentActivity}")
    for ((name, module) in Host.expo.registry) {
      println("module $name: ${module.functions.keys.joinToString()}")
      module.view?.let { println("  view ${it.viewClass.simpleName}: props ${it.props.keys.joinToString()}; functions ${it.functions.keys.joinToString()}") }
    }
    for (call in split(System.getProperty("jambo.calls").orEmpty())) {
      println("> $call")
      try {
        println("= ${run(call).takeUnless { it == Unit }}")
      } catch (e: Host.JsError) {
        println("! ${e.message}")
      }
    }
  }

  private fun run(call: String): Any? {
    Regex("wait (\\d+)").matchEntire(call)?.let { match ->
      val until = System.currentTimeMillis() + match.groupValues[1].toLong() * 1000
      return Host.runUntil(600_000) { System.currentTimeMillis() >= until }
    }
    if (call == "player") {
      return onPlayback {
        (view as JamboPlayerView?)?.player?.run {
          "position $currentPosition ms of $duration, buffered to $bufferedPosition, state $playbackState, playing $isPlaying"
        }
      }
    }
    Regex("view\\.(\\w+)\\s*=\\s*(.+)", RegexOption.DOT_MATCHES_ALL).matchEntire(call)?.let { match ->
      return Host.expo.setViewProp(view(), match.groupValues[1], js(JSONArray("[${match.groupValues[2]}]").opt(0)))
    }
    val (module, function, arguments) = Regex("(\\w+)\\.(\\w+)\\((.*)\\)", RegexOption.DOT_MATCHES_ALL).matchEntire(call)?.destructured
      ?: error("Not a call: $call")
    val values = (js(JSONArray("[$arguments]")) as List<*>).toTypedArray()
    return if (module == "view") Host.callView(view(), function, *values) else Host.call(module, function, *values)
  }

  private fun view() = view ?: Host.expo.createView("JamboMedia").also { view = it }

  /** JSON as JS values: Map, List, String, Double, Boolean, null. */
  private fun js(value: Any?): Any? =
    when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { js(value.opt(it)) }
      is JSONArray -> (0 until value.length()).map { js(value.opt(it)) }
      is Number -> value.toDouble()
      JSONObject.NULL -> null
      else -> value
    }

  /** Splits at the ';' that stand outside JSON strings. */
  private fun split(calls: String): List<String> {
    val parts = mutableListOf(StringBuilder())
    var quoted = false
    calls.forEachIndexed { i, c ->
      if (c == '"' && (i == 0 || calls[i - 1] != '\\')) quoted = !quoted
      if (c == ';' && !quoted) parts += StringBuilder() else parts.last().append(c)
    }
    return parts.map { it.toString().trim() }.filter { it.isNotEmpty() }
  }
}
