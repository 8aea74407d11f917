/*
 * Returns the Float KType for the volume value, via typeOf.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object VolumePropType : () -> KType {
  override fun invoke() = typeOf<Float>()
}
