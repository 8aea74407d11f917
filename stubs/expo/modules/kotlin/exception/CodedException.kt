/*
 * Stand-in for Expo's coded errors (Expo is not rebuilt; see expo/modules/kotlin/AppContext.kt): JS
 * receives the code and the message when a function throws one.
 */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

object Exceptions {
  class MissingActivity : CodedException("ERR_MISSING_ACTIVITY", "The current activity is no longer available", null)
}
