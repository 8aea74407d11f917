package expo.modules.jambomedia

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object JamboMediaModuleDefinitionLambdaLambdaInlinedPropClosure26x5x2 : () -> KType {
  override fun invoke() = typeOf<Boolean>()
}
