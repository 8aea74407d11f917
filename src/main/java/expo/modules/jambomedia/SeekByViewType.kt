/*
 * Returns JamboPlayerView as a KType, built by typeOf on each call.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SeekByViewType : () -> KType {
  override fun invoke(): KType = typeOf<JamboPlayerView>()
}
