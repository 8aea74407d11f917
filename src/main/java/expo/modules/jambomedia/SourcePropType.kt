/*
 * Returns the nullable PlaybackSource KType, so a null source reaches the prop.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SourcePropType : () -> KType {
  override fun invoke() = typeOf<PlaybackSource?>()
}
