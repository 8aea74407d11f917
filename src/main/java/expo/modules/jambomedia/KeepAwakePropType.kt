/*
 * Returns the Boolean KType, built with typeOf on each call.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object KeepAwakePropType : () -> KType {
  override fun invoke() = typeOf<Boolean>()
}
