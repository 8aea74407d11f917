/*
 * Returns the JamboPlayerView KType via typeOf on each call.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ReplaceSourceViewType : () -> KType {
  override fun invoke(): KType = typeOf<JamboPlayerView>()
}
