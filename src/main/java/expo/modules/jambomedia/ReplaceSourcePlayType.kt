/*
 * Returns the Boolean KType, computed with typeOf each time.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ReplaceSourcePlayType : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
