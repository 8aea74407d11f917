/* Stand-in for Expo's suspending AsyncFunction bodies (Expo is not rebuilt; see AppContext.kt). */
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.fromJs
import kotlin.reflect.typeOf

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <R, reified P0> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0) -> R) {
  val t0 = typeOf<P0>()
  module.register(name) { body(fromJs(it[0], t0) as P0) }
}
