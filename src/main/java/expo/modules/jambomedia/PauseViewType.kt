/*
 * Returns the JamboPlayerView KType, built fresh by typeOf each call.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PauseViewType : () -> KType {
  override fun invoke() = typeOf<JamboPlayerView>()
}
