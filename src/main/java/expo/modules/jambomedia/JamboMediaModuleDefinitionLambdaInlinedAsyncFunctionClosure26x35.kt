/*
 * A stateless singleton function that returns the non-nullable Double KType on every call.
 */
package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object JamboMediaModuleDefinitionLambdaInlinedAsyncFunctionClosure26x35 : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
