/*
 * Returns the Float KType for the speed value, via typeOf.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SpeedPropType : () -> KType {
  override fun invoke() = typeOf<Float>()
}
