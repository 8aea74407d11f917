/*
 * A stateless singleton function that, called with no arguments, returns the non-nullable
 * LicenceRecord KType.
 */
package expo.modules.jambomedia

import expo.modules.jambomedia.offline.LicenceRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object JamboMediaModuleDefinitionLambdaInlinedAsyncFunctionClosure26x10 : () -> KType {
  override fun invoke(): KType = typeOf<LicenceRecord>()
}
