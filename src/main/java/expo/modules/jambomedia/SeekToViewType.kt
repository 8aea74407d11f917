/*
 * Returns the KType of JamboPlayerView, computed by typeOf each call.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SeekToViewType : () -> KType {
  override fun invoke() = typeOf<JamboPlayerView>()
}
