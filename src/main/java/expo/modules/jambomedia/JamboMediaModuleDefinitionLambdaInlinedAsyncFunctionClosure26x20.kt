/*
 * A stateless singleton function that returns the non-nullable String KType on every call.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object JamboMediaModuleDefinitionLambdaInlinedAsyncFunctionClosure26x20 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
