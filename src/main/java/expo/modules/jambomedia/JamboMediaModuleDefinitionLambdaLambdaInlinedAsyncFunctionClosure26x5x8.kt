package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object JamboMediaModuleDefinitionLambdaLambdaInlinedAsyncFunctionClosure26x5x8 : () -> KType {
  override fun invoke() = typeOf<Double>()
}
