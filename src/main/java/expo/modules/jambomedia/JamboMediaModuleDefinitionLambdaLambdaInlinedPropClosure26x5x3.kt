package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object JamboMediaModuleDefinitionLambdaLambdaInlinedPropClosure26x5x3 : () -> KType {
  override fun invoke() = typeOf<Float>()
}
