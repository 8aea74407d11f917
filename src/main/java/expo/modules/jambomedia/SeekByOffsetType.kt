/*
 * Returns the Double KType, built with typeOf each call.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SeekByOffsetType : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
