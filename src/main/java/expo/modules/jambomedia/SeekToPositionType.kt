/*
 * Returns the Double KType, computed with typeOf when invoked.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SeekToPositionType : () -> KType {
  override fun invoke() = typeOf<Double>()
}
