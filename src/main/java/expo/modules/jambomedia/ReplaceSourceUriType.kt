/*
 * Returns the String KType, computed with typeOf on each call.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ReplaceSourceUriType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
