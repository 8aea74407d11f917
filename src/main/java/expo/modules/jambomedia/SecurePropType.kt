/*
 * Returns the Boolean KType for the secure value, via typeOf.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SecurePropType : () -> KType {
  override fun invoke() = typeOf<Boolean>()
}
